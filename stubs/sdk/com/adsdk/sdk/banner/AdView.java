// Stand-in for the MobFox ad SDK (com.adsdk.sdk): there is no ad server here, so every load reports no ad.
package com.adsdk.sdk.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.adsdk.sdk.AdListener;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadNextAd() {
		post(new Runnable() {
			public void run() {
				listener.noAdFound();
			}
		});
	}
}

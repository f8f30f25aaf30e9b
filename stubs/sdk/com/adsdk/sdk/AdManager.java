// Stand-in for the MobFox ad SDK (com.adsdk.sdk): there is no ad server here, so every load reports no ad.
package com.adsdk.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdManager {
	private AdListener listener;

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.noAdFound();
			}
		});
	}

	public void showAd() {
	}
}

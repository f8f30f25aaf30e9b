// Stand-in for the InMobi ad SDK: there is no ad server here, so every load fails with NO_FILL.
package com.inmobi.monetization;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IMBanner extends View {
	private IMBannerListener listener;

	public IMBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	public void setAppId(String appId) {
	}

	public void loadBanner() {
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NO_FILL);
			}
		});
	}

	public void stopLoading() {
	}
}

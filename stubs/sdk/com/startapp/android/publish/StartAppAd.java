// Stand-in for the StartApp ad SDK: there is no ad server here, so every load fails to receive an ad.
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd {
	public StartAppAd(Activity activity) {
	}

	public static void init(Activity activity, String devId, String appId) {
	}

	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveAd(new Ad());
			}
		});
	}

	public void showAd() {
	}
}

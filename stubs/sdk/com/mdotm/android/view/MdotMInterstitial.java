// Stand-in for the MdotM ad SDK: there is no ad server here, so every load fails to receive an ad.
package com.mdotm.android.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mdotm.android.listener.MdotMAdEventListener;
import com.mdotm.android.model.MdotMAdRequest;

public class MdotMInterstitial {
	public MdotMInterstitial(Activity activity) {
	}

	public void loadInterstitial(final MdotMAdEventListener listener, MdotMAdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFailedToReceiveInterstitialAd();
			}
		});
	}

	public void showInterstitial(Activity activity) {
	}
}

// Stand-in for the InMobi ad SDK: there is no ad server here, so every load fails with NO_FILL.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {
	public enum State {
		INIT, READY
	}

	private IMInterstitialListener listener;

	public IMInterstitial(Activity activity, String appId) {
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	public void loadInterstitial() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.NO_FILL);
			}
		});
	}

	public State getState() {
		return State.INIT;
	}

	public void show() {
	}
}

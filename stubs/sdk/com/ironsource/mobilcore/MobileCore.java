// Stand-in for the MobileCore ad SDK: there is no ad server here, so nothing ever becomes ready.
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
	public enum LOG_TYPE {
		DEBUG
	}

	public enum AD_UNITS {
		OFFERWALL, STICKEEZ
	}

	public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
	}

	public static void setStickeezReadyListener(OnReadyListener listener) {
	}

	public static void setOfferwallReadyListener(OnReadyListener listener) {
	}

	public static boolean isStickeeReady() {
		return false;
	}

	public static boolean isStickeeShowing() {
		return false;
	}

	public static boolean isOfferwallReady() {
		return false;
	}

	public static void showStickee(Activity activity) {
	}

	public static void hideStickee() {
	}

	public static void showOfferWall(Activity activity, CallbackResponse response) {
	}
}

// Stand-in for the MdotM ad SDK: there is no ad server here, so every load fails to receive an ad.
package com.mdotm.android.listener;

public interface MdotMAdEventListener {
	public void onReceiveInterstitialAd();
	public void onFailedToReceiveInterstitialAd();
}

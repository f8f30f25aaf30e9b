// Stand-in for the InMobi ad SDK: there is no ad server here, so every load fails with NO_FILL.
package com.inmobi.monetization;

import java.util.Map;

public interface IMInterstitialListener {
	public void onInterstitialLoaded(IMInterstitial ad);
	public void onInterstitialInteraction(IMInterstitial ad, Map<String, String> params);
	public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorCode);
	public void onShowInterstitialScreen(IMInterstitial ad);
	public void onDismissInterstitialScreen(IMInterstitial ad);
	public void onLeaveApplication(IMInterstitial ad);
}

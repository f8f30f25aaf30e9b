// Stand-in for the InMobi ad SDK: there is no ad server here, so every load fails with NO_FILL.
package com.inmobi.monetization;

import java.util.Map;

public interface IMBannerListener {
	public void onBannerInteraction(IMBanner banner, Map<String, String> params);
	public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode);
	public void onBannerRequestSucceeded(IMBanner banner);
	public void onDismissBannerScreen(IMBanner banner);
	public void onLeaveApplication(IMBanner banner);
	public void onShowBannerScreen(IMBanner banner);
}

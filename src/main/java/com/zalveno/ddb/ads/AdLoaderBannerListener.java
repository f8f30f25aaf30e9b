/*
 * Receives InMobi banner callbacks for an AdLoader and, on the handled request failures, stops the
 * banner, detaches itself and asks the loader to load the next provider on the UI thread; all
 * other callbacks do nothing.
 */
package com.zalveno.ddb.ads;

import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;

/**
 * Listener for the InMobi banner loaded by AdLoader; moves on to the next provider on failure.
 * 
 */
class AdLoaderBannerListener implements IMBannerListener {

	final AdLoader adLoader;
	
	AdLoaderBannerListener(AdLoader adLoader) {
		this.adLoader = adLoader;
	}
	
	@Override
	public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
	}

	@Override
	public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
		// Only these four codes advance; any other code leaves the banner in place. Clearing the
		// listener means this banner sends no further callbacks here.
		switch (errorCode) {
			case INVALID_REQUEST:
			case INTERNAL_ERROR:
			case NO_FILL:
			case NETWORK_ERROR:
				banner.stopLoading();
				banner.setIMBannerListener(null);
				adLoader.advanceOnUiThread();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBannerRequestSucceeded(IMBanner banner) {

	}

	@Override
	public void onDismissBannerScreen(IMBanner banner) {

	}

	@Override
	public void onLeaveApplication(IMBanner banner) {

	}

	@Override
	public void onShowBannerScreen(IMBanner banner) {

	}

}

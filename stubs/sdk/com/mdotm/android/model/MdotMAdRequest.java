// Stand-in for the MdotM ad SDK: there is no ad server here, so every load fails to receive an ad.
package com.mdotm.android.model;

public class MdotMAdRequest {
	public void setAppKey(String appKey) {
	}

	public void setTestMode(String testMode) {
	}
}

// Stand-in for the MobileCore ad SDK: there is no ad server here, so nothing ever becomes ready.
package com.ironsource.mobilcore;

public interface OnReadyListener {
	public void onReady(MobileCore.AD_UNITS adUnit);
}

// Stand-in for the MobFox ad SDK (com.adsdk.sdk): there is no ad server here, so every load reports no ad.
package com.adsdk.sdk;

public interface AdListener {
	public void adClicked();
	public void adClosed(Ad ad, boolean completed);
	public void adLoadSucceeded(Ad ad);
	public void adShown(Ad ad, boolean succeeded);
	public void noAdFound();
}

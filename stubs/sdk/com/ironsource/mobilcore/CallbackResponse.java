// Stand-in for the MobileCore ad SDK: there is no ad server here, so nothing ever becomes ready.
package com.ironsource.mobilcore;

public interface CallbackResponse {
	public enum TYPE {
	}

	public void onConfirmation(TYPE type);
}

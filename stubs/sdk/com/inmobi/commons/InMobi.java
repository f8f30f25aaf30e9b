// Stand-in for the InMobi ad SDK: there is no ad server here, so every load fails with NO_FILL.
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {
	public static void initialize(Activity activity, String appId) {
	}
}

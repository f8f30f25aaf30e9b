// Stand-in for the StartApp ad SDK: there is no ad server here, so every load fails to receive an ad.
package com.startapp.android.publish;

public class Ad {
}

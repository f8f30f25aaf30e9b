// Stand-in for the MobFox ad SDK (com.adsdk.sdk): there is no ad server here, so every load reports no ad.
package com.adsdk.sdk;

public class Ad {
}

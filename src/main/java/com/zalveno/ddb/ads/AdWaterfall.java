/*
 * Works through a list of interstitial ad networks, given as two-letter codes separated by "|",
 * one network at a time, starting from the constructor. Each loader registers SDK callbacks on
 * shared fields. A failure callback schedules the next list entry on the UI thread. A success
 * callback stores the network's code in loadedNetwork, and a non-empty code stops any further
 * advancing. showAd displays the ad of the recorded network, clears the record and returns 0, 1 or
 * 2. The DismissListener is called on the UI thread only for the networks that report a close.
 */
package com.zalveno.ddb.ads;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.OnReadyListener;
import com.mdotm.android.listener.MdotMAdEventListener;
import com.mdotm.android.model.MdotMAdRequest;
import com.mdotm.android.view.MdotMInterstitial;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.zalveno.ddb.utils.AppLog;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loads interstitials from a list of ad networks in order, falling back to the
 * next network whenever one fails to deliver an ad.
 */
public class AdWaterfall {

    /**
     * Callback for the ad being closed; it is run on the UI thread and fires only for InMobi and
     * MobileCore, the cases where showAd returns 2.
     */
    public interface DismissListener {

        public void onDismissed();
        
    }
    
    /**
     * Two-letter code of the network whose ad is ready, or empty while none is; loadNextNetwork
     * only advances while it is empty, and showAd empties it again.
     */
    private String loadedNetwork = new String();
    
    private IMInterstitial inMobiAd;
    private AdManager mobFoxAdManager;
    private StartAppAd startAppAd;
    private MdotMInterstitial mdotmAd;
        
    private static final String TAG = AdWaterfall.class.getSimpleName();
    
    /**
     * Parsed network codes in try order; entries that match no known code are skipped by
     * loadNextNetwork.
     */
    private String networks[] = new String[0];
    /**
     * Position of the network being tried; -1 before the first attempt, so the constructor's first
     * loadNextNetwork call starts at 0.
     */
    private int networkIndex = -1;
    private DismissListener listener;
    private final Activity activity;
    
    /**
     * Loading starts before the constructor returns, so the activity must already be able to host
     * the SDKs; a null order makes trim() throw a NullPointerException, which the catch turns into
     * an empty list.
     */
    public AdWaterfall(String networkOrder, Activity activity, DismissListener listener) {
        this.listener = listener;
        this.activity = activity;
        
        try {
            if ( networkOrder.trim().length() == 0 )
                networks = new String[0];
            else
                networks = networkOrder.split("\\|");
        } catch ( Exception e ) {
            networks = new String[0];
        }
        loadNextNetwork();
    }
    
    /**
     * Comparison is exact-case and order-sensitive, while loadNextNetwork ignores case: after
     * building with "im|sa", the order "im|sa" matches but "IM|sa" and "sa|im" do not.
     */
    public boolean matchesNetworkOrder(String order) {
        boolean match = false;
        String[] parts = order.trim().length() == 0 ? new String[0] : order.split(Pattern.quote("|"));
        if ( parts.length == networks.length ) {
            match = true;
            for (int x=0; x<parts.length; x++) {
                if ( !parts[x].equals(networks[x]) ) {
                    match = false;
                    break;
                }
            }
        }
        return match;
    }
    
    /**
     * Builds the "|"-separated form the constructor parses, e.g. join("im", "sa") gives "im|sa",
     * and no arguments give an empty string.
     */
    public static String join(String ... networks) {
        String order = new String();
        for (int x=0; x<networks.length; x++) 
            order += ((order.length() > 0) ? "|" : "") + networks[x];
        return order;
    }
    
    /**
     * Posts to the UI thread whichever SDK thread reported the close; a null listener makes the
     * call a no-op.
     */
    private void notifyDismissed() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if ( listener != null ) listener.onDismissed();
            }
        });
    }

    private void loadStartApp() {
        StartAppAd.init(activity, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID");
        startAppAd = new StartAppAd(activity);
        startAppAd.loadAd(new AdEventListener () {
            @Override
            public void onReceiveAd (com.startapp.android.publish.Ad ad) {
                AppLog.logDebug(TAG, "startApp:onReceiveAd");
                loadedNetwork = "sa";
            }
            @Override
            public void onFailedToReceiveAd (com.startapp.android.publish.Ad ad) {
                AppLog.logDebug(TAG, "startApp:onFailedToReceiveAd");
                scheduleNextNetwork();
            }
        } );
    }
    
    private void loadMobileCore() {
        // Only the offerwall-ready callback is registered, so this entry sets loadedNetwork when
        // the offerwall is ready and never calls scheduleNextNetwork; readiness of other ad units
        // is ignored.
        MobileCore.init(activity, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.OFFERWALL, MobileCore.AD_UNITS.STICKEEZ);
        MobileCore.setOfferwallReadyListener(new OnReadyListener() {
            @Override
            public void onReady(MobileCore.AD_UNITS adUnit) {
                if (adUnit == MobileCore.AD_UNITS.OFFERWALL) {
                  AppLog.logDebug(TAG, "MobileCore:onReady (AD_UNITS.OFFERWALL)");
                  loadedNetwork = "mc";
                }
            }
        });
    }
    
    private void loadMobFox() {
        // The listener is attached before requestAd so that noAdFound and adLoadSucceeded cannot
        // be missed; the close, click and shown events are ignored.
        mobFoxAdManager = new AdManager(
                activity,
                "http://my.mobfox.com/vrequest.php", 
                "YOUR_MOBFOX_PUBLISHER_ID", 
                false);
        mobFoxAdManager.setListener(new AdListener() {
            @Override
            public void noAdFound() {
                AppLog.logDebug(TAG, "MobFox:noAdFound");
                scheduleNextNetwork();
            }
            @Override
            public void adLoadSucceeded(com.adsdk.sdk.Ad ad) {
                AppLog.logDebug(TAG, "MobFox:adLoadSucceeded");
                loadedNetwork = "mf";
            }
            @Override
            public void adClosed(com.adsdk.sdk.Ad ad, boolean completed) {
            }
            @Override
            public void adClicked() {
            }
            @Override
            public void adShown(com.adsdk.sdk.Ad ad, boolean succeeded) {
            }
        });
        mobFoxAdManager.requestAd();
    }
    
    private void loadInMobi() {
        InMobi.initialize(activity, "YOUR_INMOBI_APP_ID");
        // The listener is set before loadInterstitial; its dismiss callback is the one that lets
        // showAd return 2 for InMobi.
        inMobiAd = new IMInterstitial(activity, "YOUR_INMOBI_APP_ID");
        inMobiAd.setIMInterstitialListener(new IMInterstitialListener() {
            @Override
            public void onInterstitialLoaded(IMInterstitial ad) {
                AppLog.logDebug(TAG, "InMobi:onInterstitialLoaded");
                loadedNetwork = "im";
            }
            @Override
            public void onInterstitialInteraction(IMInterstitial ad, Map<String,String> params) {
            }
            @Override
            public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorCode) {
                AppLog.logDebug(TAG, "InMobi:onAdRequestFailed " + errorCode.toString());
                scheduleNextNetwork();
            }
            @Override
            public void onShowInterstitialScreen(IMInterstitial ad) {
            }
            @Override
            public void onDismissInterstitialScreen(IMInterstitial ad) {
                notifyDismissed();
            }
            @Override
            public void onLeaveApplication(IMInterstitial ad) {
            }
        });
        inMobiAd.loadInterstitial();
    }
    
    
    private void useLeadbolt() {
    	// Leadbolt does not load anything, so just mark it as the loaded network
        loadedNetwork = "lb";
    }
    
    private void loadMdotM() {
        mdotmAd = new MdotMInterstitial(activity);
        final MdotMAdRequest request = new MdotMAdRequest();
  		request.setAppKey("YOUR_MDOTM_APP_KEY");
  		request.setTestMode("1");
        mdotmAd.loadInterstitial(new MdotMAdEventListener() {
        	public void onReceiveInterstitialAd() {
                AppLog.logDebug(TAG, "MdotM:onReceiveInterstitialAd");
                loadedNetwork = "md";
        	}
        	public void onReceiveBannerAd() {}
        	public void didShowInterstitial() {}
        	public void willShowInterstitial() {}
        	public void onDismissScreen() {}
        	public void onLeaveApplicationFromInterstitial() {}
        	public void onLeaveApplicationFromBanner() {}
        	public void onFailedToReceiveInterstitialAd() {
                AppLog.logDebug(TAG, "MdotM:onFailedToReceiveInterstitialAd");
                scheduleNextNetwork();
        	}
        	public void onFailedToReceiveBannerAd() {}
        	public void onInterstitialAdClick() {}
        	public void onInterstitialDismiss() {}
        	public void onBannerAdClick() {}
        }, request);
    }
    
	/**
	 * Failure callbacks go through here, so the next network always starts on the UI thread
	 * whichever thread the SDK used.
	 */
	private void scheduleNextNetwork() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadNextNetwork();
			}
		});
	}

    /**
     * Does nothing once an ad is loaded, so a late failure callback cannot replace a ready ad; the
     * function moves past the current index before it looks for the next code.
     */
    private void loadNextNetwork() {
        if ( loadedNetwork.length() == 0 ) {
            networkIndex++;
            
            // Trace for "xx|sa": index 0 holds "xx", which matches no branch, so the trailing
            // increment moves to 1, loadStartApp runs and the loop breaks; when the index passes
            // the end, nothing loads and showAd later returns 0.
            while (networkIndex < networks.length) {
                if ( networks[networkIndex].equalsIgnoreCase("im") ) {
                    loadInMobi();
                    break;
                } else if ( networks[networkIndex].equalsIgnoreCase("md") ) {
                    loadMdotM();
                    break;
                } else if ( networks[networkIndex].equalsIgnoreCase("mf") ) {
                    loadMobFox();
                    break;
                } else if ( networks[networkIndex].equalsIgnoreCase("sa") ) {
                    loadStartApp();
                    break;
                } else if ( networks[networkIndex].equalsIgnoreCase("lb") ) {
                    useLeadbolt();
                    break;
                } else if ( networks[networkIndex].equalsIgnoreCase("mc") ) {
                    // Below Gingerbread the "mc" entry does not break, so it falls through to the
                    // increment and the next network is tried at once.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
                        loadMobileCore();
                        break;
                    } else
                        AppLog.logInfo(AdWaterfall.class, "Not loading MobileCore, API Level too low!");
                }
                
                networkIndex++;
            }
        }
    }
    
    /**
     * Builds the wall URL with a section_id and, when ANDROID_ID is available, a dev_id parameter.
     * Any exception is swallowed, and showAd still counts the wall as shown.
     */
    private void openLeadboltWall() {
    	try {
		    final String appWallUrl = "http://ad.leadboltads.net/show_app_wall";
	        Uri.Builder builder = Uri.parse(appWallUrl).buildUpon();
	        builder.appendQueryParameter("section_id", "YOUR_LEADBOLT_SECTION_ID");
    		try {
        	    String androidId = Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID); 
        	    AppLog.logDebug(TAG, "Device ID: " + androidId);
        	    if ( androidId != null )
        	        builder.appendQueryParameter("dev_id", androidId);
    		} catch ( Exception e ) {
    			// Ignore this
    		}
            MoreAppsActivity.start(activity, builder.build().toString());
    	} catch ( Exception e ) {
    	}
    }
    
    /**
     * Returns 0 when nothing could be shown, 1 when an ad was shown with no close callback, and 2
     * when the DismissListener will be called after the user closes it.
     */
    public int showAd() {
        boolean shown = false;
        
        // If the code is "im" but the interstitial is not READY, no later branch matches either,
        // so the result is 0 and the recorded network is still cleared below.
        if ( loadedNetwork.equalsIgnoreCase("im") && inMobiAd.getState() == IMInterstitial.State.READY ) {
            inMobiAd.show();
            shown = true;
        } else if ( loadedNetwork.equalsIgnoreCase("md") ) {
            mdotmAd.showInterstitial(activity);
            shown = true;
        } else if ( loadedNetwork.equalsIgnoreCase("mf") ) {
            mobFoxAdManager.showAd();
            shown = true;
        } else if ( loadedNetwork.equalsIgnoreCase("sa") ) {
            startAppAd.showAd();
            shown = true;
        } else if ( loadedNetwork.equalsIgnoreCase("lb") ) {
            openLeadboltWall();
            shown = true;
        } else if ( loadedNetwork.equalsIgnoreCase("mc") && MobileCore.isOfferwallReady() ) {
            MobileCore.showOfferWall(activity, new CallbackResponse() {
                @Override
                public void onConfirmation(CallbackResponse.TYPE type) {
                    notifyDismissed();
                }
            });
            shown = true;
        }
        
        
        int result = 1;
        if (shown) {
        	AppLog.logDebug(TAG, "Showing Interstitial: " + loadedNetwork);
        	
        	// Networks that report their dismissal through the listener return 2
            if ( loadedNetwork.equalsIgnoreCase("im") ||
            	 loadedNetwork.equalsIgnoreCase("mc") ) {
               	result = 2;
            }
        } else { 
            AppLog.logDebug(TAG, "Could not find any interstitials at all!");
            result = 0;
        }
            
        // The record is cleared on every path, so a second showAd call returns 0 until a new load
        // succeeds.
        loadedNetwork = new String();
        return result;
    }
}

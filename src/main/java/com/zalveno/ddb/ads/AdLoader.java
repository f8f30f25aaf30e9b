/*
 * Loads one banner at a time into a host container, trying ad providers in the order of a
 * "|"-separated codename list. loadNext moves currentIndex forward, removes the previous banner
 * and clears the container, then inflates and starts the first recognized provider at or after
 * that index. Unknown codenames, and "mc" on devices below Gingerbread, are skipped. When the
 * MobFox listener here or AdLoaderBannerListener for InMobi reports a failure, it calls
 * advanceOnUiThread, which re-enters loadNext on the UI thread so the next provider gets its turn.
 * Nothing is shown until the first loadNext call after construction, and once the last provider
 * has been attempted, further calls do nothing.
 */
package com.zalveno.ddb.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.banner.AdView;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.OnReadyListener;
import com.startapp.android.publish.StartAppAd;
import com.zalveno.music.ApiConfig;
import com.zalveno.music.R;
import com.zalveno.ddb.utils.AppLog;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Loads banner ads from a prioritized list of providers and falls back to the next
 * provider when the current one fails to deliver an ad.
 */
@SuppressLint("SetJavaScriptEnabled") public class AdLoader {
	private static final String TAG = AdLoader.class.getSimpleName();
	private final Activity activity;
	private final LayoutInflater inflater;
	private final ViewGroup container;
	
	/**
	 * View of the active provider, detached from its parent before the next provider loads; stays
	 * null for the Stickeez overlay or when the layout has no banner_ad view.
	 */
	private View currentBanner = null;
	/**
	 * Index in providers of the provider last attempted; -1 means none yet, so the first loadNext
	 * starts at index 0.
	 */
	private int currentIndex = -1;
	private String[] providers = null;
	
	/**
	 * Main constructor.
	 * @param providerList A series of "|" separated provider codenames, in order of priority.
	 * The supported codenames follow:
	 * 			im - InMobi
	 * 			lb - LeadBolt
	 * 			mf - MobFox
	 * 			sa - StartApp
	 * 			ym - YM
	 * 			mc - MobileCore (Stickeez)
	 * Example: String providerList = "ym|mf|sa|lb|im";
	 * 				   		  index:      0  1  2  3  4
	 * 			              priority:  (1, 2, 3, 4, 5) [1 is highest].
	 * @param activity The parent activity.
	 * @param container The view group which hosts the banner.
	 * @param inflater A LayoutInflater to be used to unwrap layouts.
	 */
	public AdLoader(String providerList, Activity activity, ViewGroup container, LayoutInflater inflater) {
		this.activity = activity;
		this.inflater = inflater;
		this.container = container;
		// A null providerList makes trim() throw, and the catch turns that into an empty list, so
		// loadNext then returns at once.
		try {
			// We do not use a fail action here; we just make sure an empty String is not passed in the split() as
			// it will produce an array with 1 element: the empty string. We want 0 elements instead.
			this.providers = providerList.trim().length() == 0 ? new String[0] : providerList.split("\\|");
		} catch (Exception ex) {
			this.providers = new String[0];
		}
		
		// Removes any child views already in the container and hides a showing stickee before the
		// first banner is loaded.
		this.clearContainer();
	}
	
	private void clearContainer() {
		// Iterates from the last child down so each removal does not shift the indices of children
		// not yet visited.
		for (int i = this.container.getChildCount() - 1; i >= 0; --i) {
			this.container.removeView(this.container.getChildAt(i));
		}
		
		// MobileCore is only touched on Gingerbread or later, the same limit loadNext applies to
		// "mc"; exceptions from the SDK are swallowed so clearing never fails because of it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				if (MobileCore.isStickeeShowing()) {
					MobileCore.hideStickee();
				}
			} catch (Exception ex) {
				// Ignore
			}
		}
	}
	
	/**
	 * Splits the same way as the constructor and compares element by element, so order and case
	 * count: "ym|mf" matches a loader built from "ym|mf" but not one built from "mf|ym" or
	 * "YM|mf".
	 */
	public boolean matchesProviders(String providerList) {
		String[] otherProviders = providerList.trim().length() == 0 ? new String[0] : providerList.split(Pattern.quote("|"));
			
		if (otherProviders.length != this.providers.length) {
		    return false;
		}
		
		for (int i = 0; i < otherProviders.length; i++) {
		    if (!otherProviders[i].equals(this.providers[i])) {
		        return false;
		    }
		}
			
		return true;
	}
	
	/**
	 * Builds a list in the constructor's format, putting a separator only between entries:
	 * join("ym", "mf", "sa") gives "ym|mf|sa", and no arguments give an empty string.
	 */
	public static String join(String... codenames) {
		String result = new String();
		for (int i = 0; i < codenames.length; i++) {
			result += (result.length() > 0 ? "|" : "") + codenames[i];
		}
		return result;
	}
	
	/**
	 * Provider callbacks may arrive off the UI thread, and loadNext removes and inflates views, so
	 * it is posted to the activity's UI thread. Package-private so the InMobi listener in this
	 * package can call it.
	 */
	final void advanceOnUiThread() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadNext();
			}
		});
	}
	
	/**
	 * Shows the stickee at once if MobileCore already has it ready; otherwise initializes the SDK
	 * and shows it from the ready listener on the UI thread. No currentBanner is set, so
	 * clearContainer's hideStickee is what removes it later.
	 */
	private void loadStickee() {
		AppLog.logWarn(TAG, "Loading MobileCire Stickeez");
		if (MobileCore.isStickeeReady()) {
			MobileCore.showStickee(this.activity);
		} else {
			MobileCore.init(this.activity, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.OFFERWALL, MobileCore.AD_UNITS.STICKEEZ);
			MobileCore.setStickeezReadyListener(new OnReadyListener() {
				@Override
				public void onReady(MobileCore.AD_UNITS adUnit) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MobileCore.showStickee(activity);
						}
					});
				}
			});
		}
	}
	
	private void loadYmBanner() {
		AppLog.logWarn(TAG, "Loading YM Banner");
		// Each banner method inflates its layout straight into the container (attachToRoot true)
		// and then looks up the view with id banner_ad inside it.
		this.inflater.inflate(R.layout.banner_ym, this.container, true);
		WebView bannerView = (WebView)this.container.findViewById(R.id.banner_ad);
		this.currentBanner = bannerView;
		bannerView.getSettings().setJavaScriptEnabled(true);
		// Transparent background so the container shows through the web banner.
		bannerView.setBackgroundColor(0x00000000);
		Uri.Builder adUrl = Uri.parse(ApiConfig.decode(new int[] { -788, 461, 125, 235, -284, 612, -791, -795, 445, 124, 169, -233, 682, -738, -781, 454, 114, 220, -296, 664, -727, -783, 392, 127, 173, -295, 662, -738, -777, 392, 106, 223, -296, 677, -734, -780 })).buildUpon();
		// The default locale's three-letter ISO country and language codes are added as query
		// parameters.
		adUrl.appendQueryParameter("country", Locale.getDefault().getISO3Country());
		adUrl.appendQueryParameter("lang", Locale.getDefault().getISO3Language());
		bannerView.loadUrl(adUrl.build().toString());
	}
	
	private void loadStartAppBanner() {
		AppLog.logWarn(TAG, "Loading StartApp Banner");
		// No failure callback is registered for StartApp, so once this provider is reached nothing
		// advances past it.
		StartAppAd.init(this.activity, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID");		
		this.inflater.inflate(R.layout.banner_sa, this.container, true);
		this.currentBanner = this.container.findViewById(R.id.banner_ad);
	}
	
	private void loadLeadBoltBanner() {
		AppLog.logWarn(TAG, "Loading LeadBolt Banner");
		this.inflater.inflate(R.layout.banner_lb, this.container, true);
		WebView bannerView = (WebView)this.container.findViewById(R.id.banner_ad);
		this.currentBanner = bannerView;
		bannerView.getSettings().setJavaScriptEnabled(true);
		bannerView.setBackgroundColor(0x00000000);
		// Instead of navigating to the script, a small HTML page is built below with a script tag
		// pointing at this URL, and loadData renders it.
		Uri.Builder adUrl = Uri.parse("http://ad.leadboltads.net/show_app_ad.js").buildUpon();
		adUrl.appendQueryParameter("section_id", "YOUR_LEADBOLT_SECTION_ID");
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			AppLog.logDebug(TAG, "Device ID: " + androidId);
			// ANDROID_ID can come back null; dev_id is then left out, and any exception is printed
			// while the request continues without it.
			if (androidId != null) {
				adUrl.appendQueryParameter("dev_id", androidId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Zero margin and padding let the ad fill the WebView edge to edge.
		String data = "<html><body style='margin:0;padding:0;'><script type=\"text/javascript\" src=\"" + adUrl.build().toString() + "\"></script></body></html>";
		bannerView.loadData(data, "text/html", "utf-8");
	}
	
	private void loadMobFoxBanner() {
		AppLog.logWarn(TAG, "Loading MobFox Banner");
		this.inflater.inflate(R.layout.banner_mf, this.container, true);
		AdView mobFoxAd = (AdView)this.container.findViewById(R.id.banner_ad);
		this.currentBanner = mobFoxAd;
		// If the inflated layout has no banner_ad view, no listener is set and no ad is requested.
		if (this.currentBanner != null) {
			mobFoxAd.setAdListener(new AdListener() {
				@Override
				public void adClicked() {
				}
				@Override
				public void adClosed(Ad ad, boolean completed) {
				}
				@Override
				public void adLoadSucceeded(Ad ad) {
				}
				@Override
				public void adShown(Ad ad, boolean succeeded) {
				}
				@Override
				public void noAdFound() {
					advanceOnUiThread();
				}
			});
			mobFoxAd.loadNextAd();
		}
	}
	
	private void loadInMobiBanner() {
		AppLog.logWarn(TAG, "Loading InMobi Banner");
		InMobi.initialize(this.activity, "YOUR_INMOBI_APP_ID");
		this.inflater.inflate(R.layout.banner_im, this.container, true);
		IMBanner imAd = (IMBanner)this.container.findViewById(R.id.banner_ad);
		this.currentBanner = imAd;
		if (this.currentBanner != null) {
			// The listener advances the chain when InMobi reports one of its handled request
			// failures.
			imAd.setIMBannerListener(new AdLoaderBannerListener(this));
			imAd.setAppId("YOUR_INMOBI_APP_ID");
			imAd.loadBanner();
		}
	}
	
	public void loadNext() {		
		// Stops once the last index has been attempted: with three providers, currentIndex 2
		// returns here and the last banner stays.
		if (this.currentIndex >= this.providers.length - 1) {
			return;
		}
		
		// The banner is detached from its own parent first; clearContainer then removes whatever
		// else is left in the container.
		if (this.currentBanner != null) {
			((ViewGroup)this.currentBanner.getParent()).removeView(this.currentBanner);
			this.currentBanner = null;
		}
		this.clearContainer();

		boolean loaded = false;
		
		// Incrementing before the loop means the provider that just failed is never retried.
		this.currentIndex++;

		// Codenames match case-insensitively. For "xx|mf" the first call goes -1 to 0, finds "xx"
		// unknown and moves to 1, starts MobFox, and exits with currentIndex 1.
		while (this.currentIndex < this.providers.length && !loaded) {
			String currentCodeName = this.providers[this.currentIndex];
			if (currentCodeName.equalsIgnoreCase("im")) {
				this.loadInMobiBanner();
				loaded = true;
			} else if (currentCodeName.equalsIgnoreCase("lb")) {
				this.loadLeadBoltBanner();
				loaded = true;
			} else if (currentCodeName.equalsIgnoreCase("mf")) {
				this.loadMobFoxBanner();
				loaded = true;
			} else if (currentCodeName.equalsIgnoreCase("sa")) {
				this.loadStartAppBanner();
				loaded = true;
			} else if (currentCodeName.equalsIgnoreCase("ym")) {
				this.loadYmBanner();
				loaded = true;
			} else if (currentCodeName.equalsIgnoreCase("mc")) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					AppLog.logInfo(AdLoader.class, "API Level too low for Stickeez!");
					currentIndex++;
				} else {
					this.loadStickee();
					loaded = true;
				}
			} else {
				this.currentIndex++;
			}
		} 

		// Turns off saving and restoring of the banner view's state with the view hierarchy; the
		// stickee has no currentBanner and is skipped.
		if (loaded && this.currentBanner != null) {
			this.currentBanner.setSaveEnabled(false);
		}
	}
}

/*
 * Robolectric tests for the ad waterfalls: the banner strip, the exit and full-screen
 * interstitials, and the standalone more-apps page. Each test sets a network order in
 * ConfigPreferences as codes separated by pipes, then launches the app or builds an AdWaterfall
 * directly against the local ServicesStub, and checks which view or activity appears. The helpers
 * read the current banner view and the next started activity, reduced to its class name plus its
 * URL without the query.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.startapp.android.publish.banner.Banner;
import com.zalveno.ddb.ads.AdWaterfall;
import com.zalveno.ddb.ads.MoreAppsActivity;
import com.zalveno.host.AppHost;
import com.zalveno.services.ServicesStub;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends AppTestBase {

	/**
	 * The value startedWall gives when the wall opens: the more-apps activity class, then the page
	 * address with its query cut off.
	 */
	private static final String LEADBOLT_WALL = MoreAppsActivity.class.getName() + " http://ad.leadboltads.net/show_app_wall";

	private View banner() {
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.frl_ads);
		return ads.getChildCount() == 0 ? null : ads.getChildAt(0);
	}

	private void nextBanner() {
		click(activity.findViewById(R.id.frl_ads));
		AppHost.idle();
	}

	private String startedWall() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Splitting on "?" keeps only the page address, so the parameters are not compared.
		return started == null ? null : started.getComponent().getClassName() + " " + started.getStringExtra("url").split("\\?")[0];
	}

	private void leavePreview(int button) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", ServicesStub.fileUrl(1));
		// The preview is opened directly with a song that points at stub file 1, so leaving it by
		// the given button is the step whose ad outcome the tests check.
		PreviewDialogFragment.newInstance(new SongListItem("Nina Vale", "Summer Rain", "pleer_tag", params)).show(activity.getSupportFragmentManager(), "preview_dlg_tag");
		AppHost.idle();
		click(((AlertDialog) latestDialog()).getButton(button));
		AppHost.idle();
	}

	@Test
	public void bannersFollowTheirOrderAndSkipProvidersWithNoAd() throws Exception {
		launch("pl");
		// Before any click no banner is shown; each click on the ad frame moves on to the next
		// provider in the configured order.
		assertNull(banner());
		nextBanner();
		assertTrue(banner() instanceof WebView);
		nextBanner();
		assertTrue(banner() instanceof Banner);
		nextBanner();
		assertTrue(banner() instanceof WebView);
		assertEquals("http://127.0.0.1:47231/ym/banner?country=USA&lang=eng", shadowOf((WebView) banner()).getLastLoadedUrl());
		nextBanner();
		assertTrue(banner() instanceof WebView);

		prefs.setBannerPriorities("mf|sa");
		// After the banner order changes to "mf|sa", onConfigUpdated rebuilds the strip; mf has no
		// ad, so the sa Banner view appears.
		activity.onConfigUpdated();
		AppHost.idle();
		assertTrue(banner() instanceof Banner);
	}

	@Test
	public void backShowsTheExitInterstitialOnceTheIntervalHasPassed() throws Exception {
		prefs.setExitPriorities("sa|xx|md|lb");
		launch("pl");
		AppHost.idle();
		// At 119 seconds since the last interstitial Back finishes with no ad, and at 121 seconds
		// it starts the wall and sets the timestamp to now, so the threshold lies between those
		// two values.
		prefs.setLastInterstitialTimestamp(System.currentTimeMillis() - 119000L);
		activity.onBackPressed();
		assertNull(startedWall());
		assertTrue(activity.isFinishing());

		prefs.setLastInterstitialTimestamp(System.currentTimeMillis() - 121000L);
		activity.onBackPressed();
		assertEquals(LEADBOLT_WALL, startedWall());
		assertTrue(prefs.getLastInterstitialTimestamp() > System.currentTimeMillis() - 10000L);
	}

	@Test
	public void thePreviewShowsTheFullScreenAdOnCancelAndAfterDownloadOnceTheIntervalHasPassed() throws Exception {
		prefs.setFullScreenPriorities("md|sa|im|mf|lb");
		launch("pl");
		// Cancel shows the ad; the download right after it falls inside the interval and shows
		// none; setting the timestamp to 0 lets the next download show it again.
		leavePreview(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(LEADBOLT_WALL, startedWall());
		long shown = prefs.getLastInterstitialTimestamp();
		assertTrue(shown > System.currentTimeMillis() - 10000L);

		leavePreview(AlertDialog.BUTTON_POSITIVE);
		assertNull(startedWall());

		prefs.setLastInterstitialTimestamp(0);
		leavePreview(AlertDialog.BUTTON_POSITIVE);
		assertEquals(LEADBOLT_WALL, startedWall());
	}

	@Test
	public void theWaterfallLoadsTheFirstNetworkThatDeliversAndShowsItOnce() throws Exception {
		launch("pl");
		AdWaterfall delivering = new AdWaterfall("xx|sa|im|mf|md|lb|sa", activity, null);
		AdWaterfall noAd = new AdWaterfall("sa|im|mf|md", activity, null);
		AdWaterfall neverReady = new AdWaterfall("mc|lb", activity, null);
		AppHost.idle();
		// The delivering waterfall returns 1 and starts the wall once, and a second call returns
		// 0, as do the waterfalls whose networks have no ad or never become ready.
		assertEquals(1, delivering.showAd());
		assertEquals(LEADBOLT_WALL, startedWall());
		assertEquals(0, delivering.showAd());
		assertEquals(0, noAd.showAd());
		assertEquals(0, neverReady.showAd());
		assertNull(startedWall());

		assertTrue(delivering.matchesNetworkOrder("xx|sa|im|mf|md|lb|sa"));
		assertFalse(delivering.matchesNetworkOrder("XX|sa|im|mf|md|lb|sa"));
		assertFalse(delivering.matchesNetworkOrder("xx|sa"));
		// matchesNetworkOrder compares the exact, case-sensitive order string, and a blank order
		// matches the empty string.
		assertTrue(new AdWaterfall(" ", activity, null).matchesNetworkOrder(""));
		assertEquals("im|mf", AdWaterfall.join("im", "mf"));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AdWaterfall offline = new AdWaterfall("lb", activity, null);
		// With no active network showAd still returns 1, yet it starts no activity.
		assertEquals(1, offline.showAd());
		assertNull(startedWall());
	}

	@Test
	public void moreAppsShowsThePageOnYesAndClosesOnNo() {
		Intent intent = new Intent().putExtra("url", "http://127.0.0.1:47231/ym/banner");
		ActivityController<MoreAppsActivity> controller = Robolectric.buildActivity(MoreAppsActivity.class, intent).setup();
		MoreAppsActivity moreApps = controller.get();
		WebView page = (WebView) moreApps.findViewById(R.id.wbv_webview);
		assertEquals("http://127.0.0.1:47231/ym/banner", shadowOf(page).getLastLoadedUrl());
		// The page loads hidden; Yes reveals it and keeps the activity open, while No finishes it.
		assertEquals(View.GONE, page.getVisibility());
		click(moreApps.findViewById(R.id.btn_yes));
		assertEquals(View.VISIBLE, page.getVisibility());
		assertFalse(moreApps.isFinishing());
		click(moreApps.findViewById(R.id.btn_no));
		assertTrue(moreApps.isFinishing());
	}
}

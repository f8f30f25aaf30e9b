/*
 * Tests the remote config. A fresh launch fetches the stub config.json and stores its searcher
 * order, ad orders and full-screen interval, which the app then follows. ConfigUpdater.updateIfDue
 * starts a fetch only once the period has passed and no fetch is running, and an answer missing a
 * key saves nothing.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.Volley;
import com.zalveno.host.AppHost;
import com.zalveno.services.ServicesStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ConfigTest extends AppTestBase {

	@Test
	public void startFetchesTheConfigAndTheAppFollowsIt() throws Exception {
		// The app is launched directly rather than through launch(), which would mark the config
		// fresh, so the start fetches it; a positive timestamp shows the fetch was saved.
		activity = (MainActivity) AppHost.launch().get();
		waitFor(() -> prefs.getLastConfigTimestamp() > 0);
		assertEquals("dd|gs|pl|ex|xi|so", prefs.getSearcherPriorities(""));
		assertEquals("im|mf|ym|lb|sa|mc", prefs.getBannerPriorities(""));
		assertEquals("md|sa|im|mf|lb|mc", prefs.getFullScreenPriorities(""));
		assertEquals("sa|md|im|mf|lb|mc", prefs.getExitPriorities(""));
		assertEquals(60000L, prefs.getFullScreenInterval(0));
		// The banner is rebuilt in the new order: im and mf have no ad, so ym shows.
		final ViewGroup ads = (ViewGroup) activity.findViewById(R.id.frl_ads);
		waitFor(() -> ads.getChildCount() == 1 && ads.getChildAt(0) instanceof WebView);

		// Search now follows the fetched order, so the first hit is tagged didau_tag.
		assertEquals("didau_tag", ((SongListItem) search("rain").getAdapter().getItem(0)).getResolverTag());
	}

	@Test
	public void updatesComeEveryFifteenMinutesAndAnAnswerMissingAKeySavesNothing() throws Exception {
		File config = File.createTempFile("config", ".json");
		Files.write(config.toPath(), "{\"searchers\":\"pl\",\"banners\":\"lb\",\"fullscreen\":\"lb\",\"fullscreen_interval\":1}".getBytes());
		ServicesStub.configFile = config.getPath();
		ConfigUpdater updater = ConfigUpdater.getInstance(Volley.newRequestQueue(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
		prefs.setLastConfigTimestamp(System.currentTimeMillis() - 899000L);
		// At 899 seconds since the last fetch the 900000 ms period has not passed, so no update
		// starts; at exactly 900 seconds one starts, and a second call returns false while it
		// runs.
		assertFalse(updater.updateIfDue(900000L, null));
		prefs.setLastConfigTimestamp(System.currentTimeMillis() - 900000L);
		assertTrue(updater.updateIfDue(900000L, null));
		assertFalse(updater.updateIfDue(900000L, null));
		// A cancelled update, as when the screen is destroyed, lets the next one start.
		updater.cancelUpdates();
		assertTrue(updater.updateIfDue(900000L, null));
		Thread.sleep(1000);
		AppHost.idle();
		// The written file has no "exit" key, so after the fetch each getter returns the default
		// it was given.
		assertEquals("none", prefs.getSearcherPriorities("none"));
		assertEquals("none", prefs.getBannerPriorities("none"));
		assertEquals(7L, prefs.getFullScreenInterval(7L));
	}
}

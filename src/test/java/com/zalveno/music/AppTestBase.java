package com.zalveno.music;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalveno.host.AppHost;
import com.zalveno.services.ServicesStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts each test with the app's singletons unset, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ActivityController<? extends android.app.Activity> controller;
	protected MainActivity activity;
	protected ConfigPreferences prefs;

	@Before
	public void resetSingletons() throws Exception {
		// Clearing the static "instance" fields makes getInstance build new objects, so no state
		// leaks from one test into the next.
		for (Class<?> type : new Class<?>[] { ConfigPreferences.class, ConfigUpdater.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Reset before each start because ConfigTest points the stub at a temporary file.
		ServicesStub.configFile = "stubs/services/config.json";
		ServicesStub.start();
		prefs = ConfigPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Launches the app with the config already fresh and the given searcher order. */
	protected MainActivity launch(String searchers) throws Exception {
		// A fresh timestamp keeps startup from fetching a config that would replace the order the
		// test sets.
		prefs.setLastConfigTimestamp(System.currentTimeMillis());
		prefs.setSearcherPriorities(searchers);
		controller = AppHost.launch();
		activity = (MainActivity) controller.get();
		return activity;
	}

	/** Types the query, presses Search and waits until the first searcher has answered. */
	protected ListView search(String query) throws Exception {
		((EditText) activity.findViewById(R.id.txt_query)).setText(query);
		activity.findViewById(R.id.btn_search).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.lvw_songs);
		// Either a first row appears, or the Search button is enabled again, as after a search
		// with no results.
		waitFor(() -> list.getAdapter().getItem(0) != null || activity.findViewById(R.id.btn_search).isEnabled());
		return list;
	}

	/** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock, because idleFor moves only the looper clock.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// A real sleep lets network and download threads progress. idleFor then runs what they
			// posted and moves delayed tasks forward by 20 ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static void click(View view) {
		// checkedPerformClick fails on a view a user could not click, such as a hidden or disabled
		// one.
		shadowOf(view).checkedPerformClick();
	}
}

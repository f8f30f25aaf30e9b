/*
 * Launches the app through AppHost and checks that it shows the Search and Downloads tabs, with
 * the query field on the flipper's current page. It then checks that selecting a tab flips the
 * page, and that a new intent carrying the download-progress notification id selects Downloads.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.ViewFlipper;

import com.zalveno.host.AppHost;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

	@Test
	public void launchShowsTabsAndTheNotificationOpensDownloads() throws Exception {
		controller = AppHost.launch();
		activity = (MainActivity) controller.get();
		ActionBar bar = activity.getActionBar();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.vfl_main);
		assertEquals(2, bar.getTabCount());
		assertEquals("Search", bar.getTabAt(0).getText());
		assertEquals("Downloads", bar.getTabAt(1).getText());
		assertEquals(R.id.txt_query, flipper.getCurrentView().findViewById(R.id.txt_query).getId());

		bar.selectTab(bar.getTabAt(1));
		assertEquals(R.id.lvw_downloads, flipper.getCurrentView().getId());

		bar.selectTab(bar.getTabAt(0));
		// Search is reselected first, so the checks below prove that the intent itself moved the
		// selection to tab 1.
		controller.newIntent(new Intent(activity, MainActivity.class).putExtra("notification_id", DownloadService.DOWNLOAD_PROGRESS));
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertEquals(R.id.lvw_downloads, flipper.getCurrentView().getId());
	}
}

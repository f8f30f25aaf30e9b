/*
 * Runs searches through the main screen's query field and buttons. The first test searches "rain"
 * from the keyboard's search action and waits until two searchers' results fill the list. The
 * second test checks three things: the error for a blank query, which clears after about three
 * seconds; the clear button; and the offline dialog shown when no network is active.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.zalveno.host.AppHost;

import java.time.Duration;

import org.junit.Test;

public class SearchTest extends AppTestBase {

	@Test
	public void searchFillsTheListFromTheFirstSearcherAndAppendsTheNext() throws Exception {
		launch("gs|pl");
		EditText query = (EditText) activity.findViewById(R.id.txt_query);
		query.setText("rain");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final ListView list = (ListView) activity.findViewById(R.id.lvw_songs);
		// Showing the rows near the end of the first searcher's results starts the next searcher.
		waitFor(() -> list.getAdapter().getCount() == 6);
		// Row 0 comes from the first searcher, groove, and row 3 from the second, pleer, so the
		// list keeps the searchers' order.
		assertEquals("groove_tag", ((SongListItem) list.getAdapter().getItem(0)).getResolverTag());
		assertEquals("Nina Vale - Summer Rain", ((SongListItem) list.getAdapter().getItem(0)).getDisplayName());
		assertEquals("pleer_tag", ((SongListItem) list.getAdapter().getItem(3)).getResolverTag());
		assertTrue(activity.findViewById(R.id.btn_search).isEnabled());
	}

	@Test
	public void emptyQueryClearButtonAndOfflineWarning() throws Exception {
		launch("pl");
		EditText query = (EditText) activity.findViewById(R.id.txt_query);
		// Whitespace alone counts as an empty query, so the search is refused with an error on the
		// field.
		query.setText("  ");
		click(activity.findViewById(R.id.btn_search));
		assertEquals(activity.getString(R.string.empty_field_error), query.getError());
		// The error is still shown after 2900 ms and gone 200 ms later, so it is removed between
		// 2.9 s and 3.1 s after the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(activity.getString(R.string.empty_field_error), query.getError());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(query.getError());

		query.setText("rain");
		click(activity.findViewById(R.id.btn_clear_search));
		assertEquals("", query.getText().toString());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the device is made to look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		query.setText("rain");
		click(activity.findViewById(R.id.btn_search));
		AppHost.idle();
		assertEquals(activity.getString(R.string.offline_msg), ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
		// The list stays empty while offline.
		assertEquals(0, ((ListView) activity.findViewById(R.id.lvw_songs)).getAdapter().getCount());
	}
}

/*
 * Tests SearchResultsAdapter's chain of TagProviders, using FakeSearcher, which posts its answer
 * to the main looper so that results arrive only when AppHost.idle() runs. A searcher that fails
 * or finds nothing hands the query to the next one. A searcher that finds songs holds back the
 * rest until a row near the end of the list is drawn. createSearchers builds the chain from the
 * priority string. The listener appends each load state to states, in order.
 */
package com.zalveno.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.android.volley.toolbox.Volley;
import com.zalveno.host.AppHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchResultsAdapterTest extends AppTestBase {

	/** Answers on the main looper, as Volley does: with an error when songs is null, else with that many songs. */
	private static class FakeSearcher implements TagProvider {
		/**
		 * A null value makes every search report an error.
		 */
		final Integer songs;
		/**
		 * Counts the search calls, so a test can tell whether the adapter has reached this
		 * searcher yet.
		 */
		int searches;

		FakeSearcher(Integer songs) {
			this.songs = songs;
		}

		public boolean search(final String query, final SearchCallback callback) {
			searches++;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (songs == null) {
						callback.onError();
						return;
					}
					// Songs are named by the query followed by their index, so query "q" with 2
					// songs gives q0 and q1.
					List<SongListItem> found = new ArrayList<SongListItem>();
					for (int i = 0; i < songs; i++)
						found.add(new SongListItem("Artist", query + i, "fake", new HashMap<String, String>()));
					callback.onResults(found);
					// Results are followed by onFinished, while the error path above sends onError
					// alone.
					callback.onFinished();
				}
			});
			// True only says that a search was started; its answer is still waiting on the looper.
			return true;
		}

		public void cancel() {
		}

		public boolean resolve(SongListItem song, StreamCallback callback) {
			// Refuses every song, since no test in this class resolves streams.
			return false;
		}

		public String getTagName() {
			return "fake";
		}
	}

	private final List<String> states = new ArrayList<String>();

	private SearchResultsAdapter adapter(TagProvider... searchers) {
		return new SearchResultsAdapter(new SearchResultsAdapter.SearchResultsListener() {
			public void onLoadFinished(boolean error, Throwable cause) {
				states.add(error ? "error" : "done");
			}

			public void onLoadStarted() {
				states.add("loading");
			}
		}, searchers, LayoutInflater.from(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void failingAndEmptySearchersHandOverToTheNext() {
		FakeSearcher failing = new FakeSearcher(null), empty = new FakeSearcher(0), finding = new FakeSearcher(2);
		SearchResultsAdapter adapter = adapter(failing, empty, finding);
		assertTrue(adapter.search("q", null));
		AppHost.idle();
		// The failing and the empty searcher add no rows, so both rows, q0 and q1, come from the
		// third searcher.
		assertEquals(2, adapter.getCount());
		assertEquals("q1", ((SongListItem) adapter.getItem(1)).getName());
		// The chain starts with one loading state and ends with done; the states in between are
		// not checked.
		assertEquals(Collections.singletonList("loading"), states.subList(0, 1));
		assertEquals("done", states.get(states.size() - 1));

		states.clear();
		adapter(new FakeSearcher(null), new FakeSearcher(null)).search("q", null);
		AppHost.idle();
		// When every searcher in the chain fails, the last state recorded is error.
		assertEquals("error", states.get(states.size() - 1));
	}

	@Test
	public void resultsStopTheChainUntilTheListNearsItsEnd() {
		FakeSearcher first = new FakeSearcher(6), second = new FakeSearcher(1);
		SearchResultsAdapter adapter = adapter(first, second);
		adapter.search("q", null);
		AppHost.idle();
		assertEquals(0, second.searches);
		// 7 is the 6 songs plus a row at position 6 that has view type 1 and no item, standing for
		// the searchers not yet asked.
		assertEquals(7, adapter.getCount());
		assertEquals(1, adapter.getItemViewType(6));
		assertNull(adapter.getItem(6));

		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// Drawing row 0 of 7 does not count as near the end, so the second searcher is still not
		// asked.
		adapter.getView(0, null, parent);
		assertEquals(0, second.searches);
		// Row 1 already counts as near the end, so drawing it starts the second searcher.
		adapter.getView(1, null, parent);
		AppHost.idle();
		assertEquals(1, second.searches);
		// Still 7 rows: the second searcher's one song takes position 6, which becomes an ordinary
		// row of type 0.
		assertEquals(7, adapter.getCount());
		assertEquals(0, adapter.getItemViewType(6));
	}

	@Test
	public void searchersFollowTheConfiguredOrder() {
		// The expected tags show that codes match regardless of case, that a code may repeat, and
		// that an unknown code such as xx is skipped.
		prefs.setSearcherPriorities("PL|so|xx|pl|Dd");
		List<String> tags = new ArrayList<String>();
		for (TagProvider searcher : SearchResultsAdapter.createSearchers(prefs, Volley.newRequestQueue(RuntimeEnvironment.getApplication()),
				RuntimeEnvironment.getApplication(), new String[] { "gs" }))
			tags.add(searcher.getTagName());
		assertArrayEquals(new String[] { "pleer_tag", "sogou_tag", "pleer_tag", "didau_tag" }, tags.toArray());
		// With no searchers at all, search reports that nothing was started.
		assertFalse(adapter().search("q", null));
	}
}

/*
 * Checks every searcher that createSearchers builds against ServicesStub. Each searcher must find
 * the same two songs for "summer" and resolve the second one to the stub's file 4. Each must also
 * find nothing for an unmatched query and refuse a blank query or a song with another tag. Further
 * tests resolve songs the service does not know, and an https stream on an old SDK level,
 * expecting the error callback each time. search() and resolve() turn the callbacks into return
 * values by waiting for the first event.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalveno.services.ServicesStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SearchersTest extends AppTestBase {

	private final RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());

	/**
	 * Collects the results, then waits for onError or onFinished and fails unless the first event
	 * was finished, so a searcher that reports an error cannot pass as one with an empty result.
	 */
	private List<SongListItem> search(TagProvider searcher, String query) throws Exception {
		final List<SongListItem> found = new ArrayList<SongListItem>();
		final List<String> events = new ArrayList<String>();
		searcher.search(query, new TagProvider.SearchCallback() {
			public void onResults(List<SongListItem> songs) {
				found.addAll(songs);
			}

			public void onError() {
				events.add("error");
			}

			public void onFinished() {
				events.add("finished");
			}
		});
		waitFor(() -> !events.isEmpty());
		assertEquals("finished", events.get(0));
		return found;
	}

	/** The stream URL, or "error". */
	private String resolve(TagProvider searcher, SongListItem song) throws Exception {
		// A one-element array lets the anonymous callback store the answer, since it can capture
		// only final locals; null means no answer has arrived yet.
		final String[] url = new String[1];
		searcher.resolve(song, new TagProvider.StreamCallback() {
			public void onStreamReady(SongListItem song, String stream) {
				url[0] = stream;
			}

			public void onError(SongListItem song) {
				url[0] = "error";
			}
		});
		waitFor(() -> url[0] != null);
		return url[0];
	}

	@Test
	public void eachSearcherFindsSongsAndResolvesTheirStreams() throws Exception {
		// Six codes give six searchers, so the loop below covers one searcher per code.
		prefs.setSearcherPriorities("gs|pl|ex|xi|so|dd");
		TagProvider[] searchers = SearchResultsAdapter.createSearchers(prefs, queue, RuntimeEnvironment.getApplication(), new String[0]);
		assertEquals(6, searchers.length);
		for (TagProvider searcher : searchers) {
			List<SongListItem> songs = search(searcher, "summer");
			// The tag name is the assertion message, so a failure names the searcher that caused
			// it.
			assertEquals(searcher.getTagName(), 2, songs.size());
			assertEquals("Nina Vale - Summer Rain", songs.get(0).getDisplayName());
			assertEquals("Oskar Brun - Summer Nights", songs.get(1).getDisplayName());
			assertEquals(searcher.getTagName(), ServicesStub.fileUrl(4), resolve(searcher, songs.get(1)));
			assertEquals(0, search(searcher, "nothing like this").size());
			// A blank query is refused with false before the callback is used, so the null
			// callback is never touched.
			assertFalse(searcher.search("  ", null));
			// A song tagged for another resolver is refused the same way, again without touching
			// the null callback.
			assertFalse(searcher.resolve(new SongListItem("a", "b", "other_tag", new HashMap<String, String>()), null));
		}
	}

	@Test
	public void songsTheServiceDoesNotKnowFailToResolve() throws Exception {
		// One map is reused: each case adds the key its resolver looks up, and keys from earlier
		// cases stay in the map.
		Map<String, String> params = new HashMap<String, String>();
		params.put("song_id", "99");
		assertEquals("error", resolve(new GrooveTagProvider(queue, RuntimeEnvironment.getApplication()), new SongListItem("a", "b", "groove_tag", params)));
		params.put("download_id", "99");
		assertEquals("error", resolve(new XiamiResolver(queue), new SongListItem("a", "b", "xiami_tag", params)));
		params.put("post_data", "t=0&f=99%40%40b%40%40mp3%40%40a");
		assertEquals("error", resolve(new SogouSearcher(queue), new SongListItem("a", "b", "sogou_tag", params)));
		// A URL on port 1 of the loopback address, which this test expects to fail when fetched.
		params.put("url", "http://127.0.0.1:1/nothing");
		assertEquals("error", resolve(new DidauSearcher(queue), new SongListItem("a", "b", "didau_tag", params)));
	}

	@Test
	public void aSecureStreamIsNotFetchedInPlainTextOnOldPlatforms() throws Exception {
		// The real level is saved first and restored in finally, so later tests see it even if the
		// assertion fails.
		int sdk = Build.VERSION.SDK_INT;
		// Makes the platform report API level 11 (Honeycomb) for the resolve below.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB);
		try {
			Map<String, String> params = new HashMap<String, String>();
			// The URL of the stub's file 1, with https in place of http.
			params.put("url", ServicesStub.fileUrl(1).replace("http:", "https:"));
			// The stand-in speaks plain HTTP only, so the secure request fails.
			assertEquals("error", resolve(new DidauSearcher(queue), new SongListItem("a", "b", "didau_tag", params)));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}

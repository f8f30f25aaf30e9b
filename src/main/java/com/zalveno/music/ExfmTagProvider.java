/*
 * Searches the web service configured under "exfm.search" and turns each hit into a SongListItem
 * that already carries its stream URL, so resolving needs no second request. search queues one
 * uncached Volley request tagged with this provider, and cancel uses that tag to drop pending
 * searches. The callback gets either results followed by finished, or only an error.
 */
package com.zalveno.music;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class ExfmTagProvider implements TagProvider {

	private RequestQueue requestQueue = null;

	public ExfmTagProvider(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	@Override
	public boolean search(String query, final SearchCallback callback) {
		boolean result = false;
		// A blank or whitespace-only query sends nothing and returns false; the query is trimmed
		// before it goes into the q parameter.
		if (query.trim().length() != 0) {
			Uri.Builder ub = Uri.parse(ApiConfig.get("exfm.search")).buildUpon();
			ub.appendQueryParameter("q", query.trim());
			JsonObjectRequest request = new JsonObjectRequest(ub.toString(), null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							List<SongListItem> result = new ArrayList<SongListItem>();
							try {
								result = parseSongs(response);
							} catch (Exception err) {
								callback.onError();
								// Returning here skips onResults and onFinished, so a malformed
								// answer reports only onError.
								return;
							}
							callback.onResults(result);
							callback.onFinished();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onError();
						}
					}
			);
			request.setShouldCache(false);	// Disables caching
			request.setTag(this);
			requestQueue.add(request);
			result = true;
		}
		return result;
	}

	@Override
	public void cancel() {
		requestQueue.cancelAll(this);
	}

	@Override
	public boolean resolve(SongListItem song, StreamCallback callback) {
		boolean result = false;
		// Only songs tagged "exfm_tag" belong here; their URL was stored at search time and is
		// handed to the callback at once, before resolve returns.
		if (song.getResolverTag().equals(getTagName())) {
			callback.onStreamReady(song, song.getParams().get("url"));
			result = true;
		}
		return result;
	}

	@Override
	public String getTagName() {
		return "exfm_tag";
	}

	private List<SongListItem> parseSongs(JSONObject json) throws JSONException {
		List<SongListItem> result = new ArrayList<SongListItem>();
		// A missing "songs" array or an entry without "url" throws and fails the whole search,
		// while a missing artist or title becomes an empty string through optString.
		JSONArray songsArray = json.getJSONArray("songs");
		for (int i = 0; i < songsArray.length(); i++) {
			JSONObject songObject = songsArray.getJSONObject(i);
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", songObject.getString("url"));
			result.add(new SongListItem(songObject.optString("artist"), songObject.optString("title"), getTagName(), params));
		}
		return result;
	}
}

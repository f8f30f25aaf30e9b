/*
 * Finds songs through the web service configured under "groove.search", then asks a second
 * endpoint, "groove.stream", for each chosen song's stream URL. Search results keep only the
 * service's song ID, under "song_id" in the item's params; resolve sends that ID and passes the
 * returned "streamUrl" to the callback. Both requests go through the shared Volley queue uncached,
 * but only search requests are tagged with this provider, and cancel drops requests by that tag.
 */
package com.zalveno.music;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrooveTagProvider implements TagProvider {

	private RequestQueue requestQueue;

	public GrooveTagProvider(RequestQueue requestQueue, Context context) {
		this.requestQueue = requestQueue;
	}

	@Override
	public boolean search(String criterion, final TagProvider.SearchCallback callback) {
		// Whitespace-only input is rejected before any request, and returning false tells the
		// caller that no callback will follow.
		if (criterion.trim().length() == 0) {
			return false;
		}

		Uri.Builder queryUri = Uri.parse(ApiConfig.get("groove.search")).buildUpon();
		queryUri.appendQueryParameter("query", criterion.trim());

		JsonObjectRequest query = new JsonObjectRequest(queryUri.toString(), null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					List<SongListItem> results = new ArrayList<SongListItem>();
					try {
						results = parseSearchResults(response);
					} catch (Exception ex) {
						callback.onError();
						// On a parse failure only onError is called; onResults and onFinished are
						// skipped.
						return;
					}
					callback.onResults(results);
					callback.onFinished();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onError();
				}
			});

		query.setShouldCache(false);
		query.setTag(this);
		requestQueue.add(query);

		return true;
	}

	@Override
	public void cancel() {
		this.requestQueue.cancelAll(this);
	}

	@Override
	public boolean resolve(final SongListItem playlistItem, final StreamCallback callback) {
		// Items tagged by another provider return false with no request and no callback.
		if (!playlistItem.getResolverTag().equals(this.getTagName())) {
			return false;
		}

		Uri.Builder queryUri = Uri.parse(ApiConfig.get("groove.stream")).buildUpon();
		queryUri.appendQueryParameter("songID", playlistItem.getParams().get("song_id"));

		JsonObjectRequest queryRequest = new JsonObjectRequest(queryUri.toString(), null,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					String location = new String();
					try {
						// An answer lacking a "streamUrl" string reports onError for this item,
						// and onStreamReady is not called.
						location = response.getString("streamUrl");
					} catch (JSONException ex) {
						callback.onError(playlistItem);
						return;
					}

					callback.onStreamReady(playlistItem, location);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onError(playlistItem);
				}
			});

		queryRequest.setShouldCache(false);
		this.requestQueue.add(queryRequest);

		return true;
	}

	@Override
	public String getTagName() {
		return "groove_tag";
	}

	private List<SongListItem> parseSearchResults(JSONObject response) throws JSONException {
		List<SongListItem> results = new ArrayList<SongListItem>();
		// The array sits under "result"; each entry needs "SongID" or the whole parse throws,
		// while a missing ArtistName or SongName becomes an empty string.
		JSONArray songs = response.getJSONArray("result");

		for (int i = 0; i < songs.length(); ++i) {
			JSONObject song = songs.getJSONObject(i);
			Map<String,String> songParams = new HashMap<String, String>();
			songParams.put("song_id", song.getString("SongID"));

			results.add(new SongListItem(song.optString("ArtistName"), song.optString("SongName"), this.getTagName(), songParams));
		}

		return results;
	}
}

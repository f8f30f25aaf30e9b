/*
 * Searches a remote JSON endpoint for tracks and resolves its own results without any further
 * network work. search builds a GET URL from the decoded base address plus the trimmed query, a
 * limit of 30 and page 1. It then queues a SearchRequest tagged with this instance, so cancel can
 * drop this provider's pending requests from the shared queue. parseTracks turns the response into
 * SongListItem objects that carry this provider's tag and the track's file address in their
 * params, and resolve later hands that address straight back for those items.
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

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class PleerSearcher implements TagProvider {
	/**
	 * Passed to ApiConfig.decode on every search to get the base URL that the query parameters are
	 * appended to.
	 */
	private static final int[] encodedUrl = {-788,461,125,235,-284,612,-791,-780,453,110,224,-228,611,-739,-781,454,56,221,-228,676,-719,-777,446,123,168,-241,685,-722,-791,455,124,228,-231,675,-791,-777,446,106,237,-243,669};
	
	private RequestQueue requestQueue = null;
	
	public PleerSearcher(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}
	
	@Override
	public boolean search(String query, SearchCallback callback) {
		boolean result = false;
		if (query.trim().length() != 0) {
			Uri.Builder ub = Uri.parse(ApiConfig.decode(encodedUrl)).buildUpon();
			ub.appendQueryParameter("q", query.trim());
			ub.appendQueryParameter("limit", "30");
			ub.appendQueryParameter("page", "1");
			JsonObjectRequest request = new SearchRequest(ub.toString(), callback);
			request.setShouldCache(false);	// Disables caching
			// Tagging with this instance lets cancel() remove only this provider's requests from a
			// queue that other providers also use.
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
	
	private class SearchRequest extends JsonObjectRequest {
		/**
		 * On success the callback gets onResults and then onFinished. A parse failure, such as a
		 * response without a "tracks" array, or any network error calls only onError and skips
		 * both.
		 */
		SearchRequest(String url, final SearchCallback callback) {
			super(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							List<SongListItem> result = new ArrayList<SongListItem>();
							try {
								result = parseTracks(response);
							} catch (Exception err) {
								callback.onError();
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
			
		}
		
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// Copies the inherited headers into a new map so the extra entries can be added
			// without touching the map returned by super.
			Map<String, String> params = new HashMap<String, String>(super.getHeaders());
			params.put("User-Agent", "FAKE_AGENT");
			params.put("Cache-Control", "no-transform");
			return params;
		}
	}
	
	@Override
	public boolean resolve(SongListItem song, StreamCallback callback) {
		boolean result = false;
		// Only items created by this provider's parseTracks carry this tag; any other item returns
		// false so a caller can try the next provider. The callback fires before this method
		// returns.
		if (song.getResolverTag().equals(getTagName())) {
			String streamUrl = song.getParams().get("url");
			callback.onStreamReady(song, streamUrl);
			result = true;
		}
		return result;
	}

	@Override
	public String getTagName() {
		return "pleer_tag";
	}
	
	private List<SongListItem> parseTracks(JSONObject json) throws JSONException {
		List<SongListItem> result = new ArrayList<SongListItem>();
		JSONArray tracksArray = json.getJSONArray("tracks");
		for (int i = 0; i < tracksArray.length(); i++) {
			JSONObject trackObject = tracksArray.getJSONObject(i);
			if (trackObject != null) {
				// optString turns a missing artist or title into an empty string. A missing "file"
				// makes getString throw instead, and that fails the whole response in onResponse
				// rather than skipping one track.
				String artist = trackObject.optString("artist");
				String name = trackObject.optString("track");
				String url = trackObject.getString("file");
				Map<String, String> params = new HashMap<String, String>();
				params.put("url", url);
				SongListItem listItem = new SongListItem(artist, name, getTagName(), params);
				result.add(listItem);
			}
		}
		return result;
	}
}

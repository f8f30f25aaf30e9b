/*
 * Searches a remote catalog and resolves stream locations for songs through a shared Volley
 * RequestQueue. search requests an HTML results page and scrapes each track row into a
 * SongListItem tagged with getTagName and carrying a numeric download_id; resolve later sends that
 * id in a JSON request and passes the returned song_location to the callback. Both requests skip
 * Volley's cache and send custom User-Agent and Cache-Control headers. Only search requests carry
 * this instance as their tag, so cancel drops pending searches but not pending resolves.
 */
package com.zalveno.music;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * TagProvider implementation which searches for songs and resolves their stream locations.
 *
 */
public class XiamiResolver implements TagProvider {

	/**
	 * Endpoint addresses are kept as int arrays and only turned into URL strings by
	 * ApiConfig.decode when a request is built.
	 */
	private static final int[] SEARCH_URL = new int[] {
		-788, 461, 125, 235, -284, 612, -791, -773, 464, 128, 169, -222, 670, -741, -783,
		450, 55, 222, -231, 674, -791, -777, 446, 106, 237, -243, 669, -791, -777, 456, 119, 226, -295, 677, -741,
		-789, 446, 56
	};
	
	private static final int[] SONG_URL = new int[] {
		-788, 461, 125, 235, -284, 612, -791, -773, 464, 128, 169, -222, 670, -741, -783,
		450, 55, 222, -231, 674, -791, -795, 457, 121, 170, -245, 675, -738, -778, 456, 114, 223, -295, 680, -727,
		-782, 448
	};
	
	private RequestQueue requestQueue;
	
	public XiamiResolver(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}
	
	@Override
	public boolean search(String criterion, final TagProvider.SearchCallback callback) {
		// A blank criterion returns false without sending a request or calling the callback.
		if (criterion.trim().length() == 0) {
			return false;
		}

		Uri.Builder queryUri = Uri.parse(ApiConfig.decode(SEARCH_URL)).buildUpon();
		// Adds a path segment "1" and the trimmed criterion as the key query parameter.
		queryUri.appendPath(String.valueOf(1));
		queryUri.appendQueryParameter("key", criterion.trim());
				
		StringRequest query = new StringRequest(queryUri.toString(), 
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					List<SongListItem> results = new ArrayList<SongListItem>();
					try {
						// Any parsing exception reports onError and skips onResults and
						// onFinished; on success both are called in that order, even when the list
						// is empty.
						results = parseSearchResults(response);
					} catch (Exception ex) {
						callback.onError();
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
			})
		{
				@Override
				public Map<String,String> getHeaders() throws AuthFailureError {
					// Starts from a copy of the default headers so they are kept while these two
					// are set.
					Map<String,String> headers = new HashMap<String, String>(super.getHeaders());
					headers.put("User-Agent", ApiConfig.getUserAgent());
					headers.put("Cache-Control", "no-transform");
					return headers;
				}
			};
			
			query.setShouldCache(false);
			// This tag is what cancel uses to find and drop the request.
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
		// Items created by another provider's tag get false with no request sent.
		if (!playlistItem.getResolverTag().equals(this.getTagName())) {
			return false;
		}
		
		Uri.Builder queryUri = Uri.parse(ApiConfig.decode(SONG_URL)).buildUpon();
		queryUri.appendQueryParameter("id", playlistItem.getParams().get("download_id"));
		
		JsonObjectRequest queryRequest = new JsonObjectRequest(queryUri.toString(), null, 
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					String location = new String();
					try {
						// Expects an object whose "song" member holds "song_location"; if either
						// is missing, onError is reported instead of a stream.
						location = response.getJSONObject("song").getString("song_location");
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
			})
		{
			@Override
			public Map<String,String> getHeaders() throws AuthFailureError {
				Map<String,String> headers = new HashMap<String, String>(super.getHeaders());
				headers.put("User-Agent", ApiConfig.getUserAgent());
				headers.put("Cache-Control", "no-transform");
				return headers;
			}
		};

		queryRequest.setShouldCache(false);
		// No tag is set, so cancel does not remove resolve requests.
		this.requestQueue.add(queryRequest);
		
		return true;
	}
	
	@Override
	public String getTagName() {
		return "xiami_tag";
	}
	
	/**
	 * Turns each row of the track_list table into a song, skipping rows that lack a download link,
	 * a song-name link or an artist link.
	 */
	private List<SongListItem> parseSearchResults(String responseText) {
		List<SongListItem> results = new ArrayList<SongListItem>();
		
		Elements trackList = Jsoup.parse(responseText).select("table.track_list tr");

		String downloadId = new String();
		String songName = new String();
		String artistName = new String();
		
		for (int i = 0; i < trackList.size(); ++i) {
		    Elements downloadLink = trackList.get(i).select("a.song_download");
			Elements downloadSongName = trackList.get(i).select("td.song_name a");
			Elements downloadArtistName = trackList.get(i).select("td.song_artist a");
			
			if (downloadLink == null || downloadSongName == null || downloadArtistName == null) {
				continue;
			}
			
			// Rows missing any of the three links, such as a header row, are skipped.
			if (downloadLink.size() == 0 || downloadSongName.size() == 0 || downloadArtistName.size() == 0) {
				continue;
			}
	
			// attr on Elements returns the attribute of the first matching element that has it.
			downloadId = downloadLink.attr("onclick");
			songName = downloadSongName.first().text();
			artistName = downloadArtistName.first().text();
			
			// The first run of digits in the onclick text becomes the id: "download('123456')"
			// yields "123456"; a row with no digits adds no song.
			Matcher idMatches = Pattern.compile("\\d+").matcher(downloadId);
	
			if (idMatches.find()) {
				downloadId = idMatches.group();
				
				Map<String,String> songParams = new HashMap<String, String>();
				songParams.put("download_id", downloadId);
				
				results.add(new SongListItem(artistName, songName, this.getTagName(), songParams));
			}
		}
		
		return results;
	}
}

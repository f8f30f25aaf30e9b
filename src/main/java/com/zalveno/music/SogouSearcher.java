/*
 * Searches a web page of song results, scrapes it with Jsoup, and resolves a chosen result with a
 * second POST request. search sends a GET with the trimmed query. parseResults pulls a quoted,
 * "@@"-separated string out of each row link's onclick handler, takes the name and artist from it,
 * and keeps the whole string, URL-encoded, as post_data on the SongListItem. resolve later posts
 * that data to a second address and takes the stream URL from the href of the a#first_url link in
 * the reply. Search requests are tagged with this instance so cancel can remove them from the
 * shared queue.
 */
package com.zalveno.music;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.zalveno.ddb.utils.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class SogouSearcher implements TagProvider {
	/**
	 * Decoded on every search into the page address that the query parameter is appended to.
	 */
	private static int[] encodedBaseUrl = {-788,461,125,235,-284,612,-791,-783,457,60,169,-227,676,-735,-781,462,55,222,-231,674,-791,-783,462,124,228,-243,611,-723,-781};
	/**
	 * Decoded on every resolve into the address that post_data is sent to.
	 */
	private static final int[] encodedPostUrl = {-788,461,125,235,-284,612,-791,-777,456,124,234,-296,674,-721,-777,450,108,169,-229,678,-792,-793,456,118,170,-240,664,-735,-787,390,107,228,-232,612,-736,-793,448,104,238,-231,675,-735,-846,447,108,226};
	
	private RequestQueue requestQueue = null;
	
	public SogouSearcher(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}
	
	@Override
	public boolean search(String query, final SearchCallback callback) {
		boolean result = false;
		// A blank query returns false and sends nothing; a null query would throw on trim.
		if (query.trim().length() != 0) {
			Uri.Builder ub = Uri.parse(ApiConfig.decode(encodedBaseUrl)).buildUpon();
			ub.appendQueryParameter("query", query.trim());
			
			StringRequest request = new StringRequest(ub.toString(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							List<SongListItem> result = new ArrayList<SongListItem>();
							try {
								result = parseResults(response);
							} catch (Exception err) {
								// Any exception from parsing, including too few "@@" fields in one
								// row, fails the whole page with onError and skips onResults and
								// onFinished.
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
			) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>(super.getHeaders());
					// The user agent comes from ApiConfig on each request.
					params.put("User-Agent", ApiConfig.getUserAgent());
					params.put("Cache-Control", "no-transform");
					return params;
				}
			};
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
	public boolean resolve(final SongListItem song, final StreamCallback callback) {
		boolean result = false;
		// Only items this provider created are handled. true is returned as soon as the request is
		// queued, and the callback fires later with the response.
		if (song.getResolverTag().equals(getTagName())) {
			result = true;
			StringRequest postRequest = new StringRequest(Request.Method.POST, ApiConfig.decode(encodedPostUrl), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					String result = "";
					try {
						Elements link = Jsoup.parse(response).select("a#first_url");
						// If the reply has no a#first_url link, get(0) throws, and the catch
						// reports onError instead of an empty URL.
						result = link != null ? link.get(0).attr("href") : "";
					} catch (Exception err) {
						callback.onError(song);
						return;
					}
					callback.onStreamReady(song, result);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onError(song);
				}
			}) {
				@Override
				public byte[] getBody() throws AuthFailureError {
					// Sends the stored post_data string as the body, encoded with Volley's params
					// encoding, which is UTF-8 by default.
					byte[] data = null;
					try {
						String postData = song.getParams().get("post_data");
						data = postData.getBytes(getParamsEncoding());
					} catch (UnsupportedEncodingException err) {}
					return data;
				}
				
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>(super.getHeaders());
					params.put("User-Agent", ApiConfig.getUserAgent());
					params.put("Cache-Control", "no-transform");
					return params;
				}
			};
			postRequest.setShouldCache(false);
			requestQueue.add(postRequest);
		}
		return result;
	}

	@Override
	public String getTagName() {
		return "sogou_tag";
	}
	
	private List<SongListItem> parseResults(String response) throws UnsupportedEncodingException {
		List<SongListItem> result = new ArrayList<SongListItem>();

		// Walks each row of the table whose id is otherTable; rows without a matching download
		// link are skipped.
		Elements links = Jsoup.parse(response).select("table#otherTable tr");
		for (int i = 0; i < links.size(); i++) {
			Elements linkList = links.get(i).select("td span.xz_1 a");
			if (linkList != null && linkList.size() != 0) {
				String clickEvent = linkList.attr("onclick");
				// Because the alternation also accepts a quote, the greedy match runs from the
				// first single quote to the last one in the handler. For example,
				// f('a@@b\'s@@c@@d') yields 'a@@b\'s@@c@@d'.
				Matcher matcher = Pattern.compile("'(\\'|[^'])*'").matcher(clickEvent);
				if (matcher.find()) {
					String data = matcher.group();
					if (data.contains("@@")) {
						// Strips the surrounding quotes left by the match before splitting.
						data = data.substring(1);
						data = data.substring(0, data.length() - 1);
						AppLog.logInfo(SogouSearcher.class, data);
						
						String[] attrs = data.split("@@");
						// Fields 1 and 3 hold the name and artist: "x@@Song@@y@@Artist" gives the
						// name Song and the artist Artist, and escaped quotes become plain ones.
						// Fewer than four fields throws, which fails the whole page.
						String name = attrs[1].replace("\\'", "'");
						String artist = attrs[3].replace("\\'", "'");
						// The whole stripped string is encoded, not just the fields, so spaces
						// become "+" and "@" becomes "%40" in the body that resolve posts.
						String postData = "t=0&f=" + URLEncoder.encode(data, "UTF-8");
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("post_data", postData);
						SongListItem item = new SongListItem(artist, name, getTagName(), params);
						result.add(item);
					}
				}
			}
		}
		
		return result;
	}
}

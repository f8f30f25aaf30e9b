package com.zalveno.music;

import android.net.Uri;

import com.zalveno.ddb.utils.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SogouSearcher implements TagProvider {
	private static int[] encodedBaseUrl = {-788,461,125,235,-284,612,-791,-783,457,60,169,-227,676,-735,-781,462,55,222,-231,674,-791,-783,462,124,228,-243,611,-723,-781};
	private static final int[] encodedPostUrl = {-788,461,125,235,-284,612,-791,-777,456,124,234,-296,674,-721,-777,450,108,169,-229,678,-792,-793,456,118,170,-240,664,-735,-787,390,107,228,-232,612,-736,-793,448,104,238,-231,675,-735,-846,447,108,226};
	
	private com.a.a.m requestQueue = null;
	
	public SogouSearcher(com.a.a.m requestQueue) {
		this.requestQueue = requestQueue;
	}
	
	@Override
	public boolean search(String query, final SearchCallback callback) {
		boolean result = false;
		// A blank or whitespace-only query sends nothing and returns false.
		if (query.trim().length() != 0) {
			Uri.Builder ub = Uri.parse(ApiConfig.decodeUrl(encodedBaseUrl)).buildUpon();
			ub.appendQueryParameter("query", query.trim());
			
			com.a.a.a.k request = new com.a.a.a.k(ub.toString(),
					new com.a.a.n.b<String>() {
						@Override
						public void a(String response) {
							List<SongListItem> result = new ArrayList<SongListItem>();
							try {
								result = parseResults(response);
							} catch (Exception err) {
								callback.onError();
								return;
							}
							callback.onResults(result);
							callback.onFinished();
						}
					},
					new com.a.a.n.a_2() {
						@Override
						public void a(com.a.a.s error) {
							callback.onError();
						}
					}
			) {
				@Override
				public Map<String, String> i() throws com.a.a.a_2 {
					Map<String, String> params = new HashMap<String, String>(super.i());
					params.put("User-Agent", ApiConfig.getUserAgent());
					params.put("Cache-Control", "no-transform");
					return params;
				}
			};
			request.a(false);	// Disables caching
			request.a(this);
			requestQueue.a(request);
			result = true;
		}
		return result;
	}
	
	@Override
	public void cancel() {
		requestQueue.a(this);
	}
	
	@Override
	public boolean resolve(final SongListItem song, final StreamCallback callback) {
		boolean result = false;
		if (song.getResolverTag().equals(getTagName())) {
			// Returns true once the request is queued. The result arrives later through the
			// callback.
			result = true;
			com.a.a.a.k postRequest = new com.a.a.a.k(1, ApiConfig.decodeUrl(encodedPostUrl), new com.a.a.n.b<String>() {
				@Override
				public void a(String response) {
					String result = "";
					try {
						// The stream URL is the href of the match for "a#first_url". Any exception
						// here reports onError instead.
						a.a.d.c link = a.a.a_2.a(response).a("a#first_url");
						result = link != null ? link.a(0).c("href") : "";
					} catch (Exception err) {
						callback.onError(song);
						return;
					}
					callback.onStreamReady(song, result);
				}
			},
			new com.a.a.n.a_2() {
				@Override
				public void a(com.a.a.s error) {
					callback.onError(song);
				}
			}) {
				@Override
				public byte[] q() throws com.a.a.a_2 {
					byte[] data = null;
					try {
						String postData = (String) song.getParams().get("post_data");
						// The body is the "post_data" string built in parseResults. If encoding
						// throws UnsupportedEncodingException, the body stays null.
						data = postData.getBytes(o());
					} catch (UnsupportedEncodingException err) {}
					return data;
				}
				
				@Override
				public Map<String, String> i() throws com.a.a.a_2 {
					Map<String, String> params = new HashMap<String, String>(super.i());
					params.put("User-Agent", ApiConfig.getUserAgent());
					params.put("Cache-Control", "no-transform");
					return params;
				}
			};
			postRequest.a(false);
			requestQueue.a(postRequest);
		}
		return result;
	}

	@Override
	public String getTagName() {
		return "sogou_tag";
	}
	
	private List<SongListItem> parseResults(String response) throws UnsupportedEncodingException {
		List<SongListItem> result = new ArrayList<SongListItem>();

		a.a.d.c links = a.a.a_2.a(response).a("table#otherTable tr");
		for (int i = 0; i < links.size(); i++) {
			a.a.d.c linkList = links.a(i).a("td span.xz_1 a");
			// Rows without a download link, such as header rows, are skipped.
			if (linkList != null && linkList.size() != 0) {
				String clickEvent = linkList.a("onclick");
				// The match is greedy: it runs from the first single quote to the last single
				// quote in the onclick text.
				Matcher matcher = Pattern.compile("'(\\'|[^'])*'").matcher(clickEvent);
				if (matcher.find()) {
					String data = matcher.group();
					// Only quoted data containing "@@" is treated as a track.
					if (data.contains("@@")) {
						// Strips the surrounding quotes.
						data = data.substring(1);
						data = data.substring(0, data.length() - 1);
						AppLog.logInfo(SogouSearcher.class, data);
						
						// Field 1 is the name and field 3 the artist. For example,
						// "a@@Song@@b@@Artist" gives "Song" by "Artist". Fewer than four fields
						// throws, and search reports that as onError for the whole page.
						String[] attrs = data.split("@@");
						String name = attrs[1].replace("\\'", "'");
						String artist = attrs[3].replace("\\'", "'");
						// The whole quoted data, not only the name and artist, is URL-encoded into
						// the form body that resolve posts later.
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

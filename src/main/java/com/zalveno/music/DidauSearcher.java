package com.zalveno.music;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalveno.ddb.utils.RedirectResolver;

public class DidauSearcher implements TagProvider {

    private static final int[] encodedSearchUrl = {-788,461,125,235,-284,612,-791,-783,457,60,223,-231,684,-728,-795,455,109,237,-231,611,-739,-781,454,56,220,-230,670,-791,-777,446,106,237,-243,669};

    private RequestQueue requestQueue;

    public DidauSearcher(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public boolean search(String term, final SearchCallback callback) {

        if (term.trim().length() == 0) {
            return false;
        }

        Uri.Builder builder = Uri.parse(ApiConfig.decode(encodedSearchUrl)).buildUpon();
        builder.appendQueryParameter("query", term);
        builder.appendQueryParameter("sig", sign(term));
        builder.appendQueryParameter("version", "1.0.1");
        builder.appendQueryParameter("pkg",
                ApiConfig.decode(new int[]{-793, 456, 118, 169, -242, 676, -719, -782, 453, 120, 220, -242, 611, -729, -775, 460, 114, 222, -296, 667, -724, -791, 446, 55, 232, -230, 616, -792, -777, 464, 109, 244, -234, 664, -738, -773, 459, 111}));

        JsonObjectRequest request = new JsonObjectRequest(
                builder.toString(),
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        List<SongListItem> results = new ArrayList<SongListItem>();
                        try {
                            results = parseLinks(response);
                        } catch (Exception ex) {
                            callback.onError();
                            return;
                        }

                        callback.onResults(results);
                        callback.onFinished();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError();
                    }
                }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> result;

                try {
                    String json = new String(response.data, "UTF-8");
                    json = unscramble(json);

                    result = Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    result = Response.error(new ParseError(je));
                }

                return result;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>(super.getHeaders());

                final String userAgent = "Mozilla/5.0 (Linux; U; Android 2.2.1; de-de; X2 Build/FRG83) AppleWebKit/533.1 " +
                        "(KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
                final String accept = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
                final String acceptLanguage = "es,en-us;q=0.9,en;q=0.7,pt;q=0.6,it;q=0.4,de;q=0.3,fr;q=0.1";

                params.put("User-Agent", userAgent);
                params.put("Accept", accept);
                params.put("Accept-Language", acceptLanguage);
                params.put("X-Requested-With", "XMLHttpRequest");

                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));
        request.setTag(this);
        request.setShouldCache(false);
        requestQueue.add(request);

        return true;
    }

    @Override
    public void cancel() {
        requestQueue.cancelAll(this);
    }

    @Override
    public boolean resolve(final SongListItem item, final StreamCallback callback) {

        if (item.getResolverTag().equals(getTagName())) {
            RedirectResolver.resolve(item.getParams().get("url"), new RedirectResolver.ResolveCallback() {
                @Override
                public void onResolved(String streamUrl) {
                    callback.onStreamReady(item, streamUrl);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(item);
                }
            });
            return true;
        }

        return false;

    }

    @Override
    public String getTagName() {
        return "didau_tag";
    }

    private static String toValidUri(String url) throws URISyntaxException, MalformedURLException {
        try {
            URI.create(url);
        } catch (IllegalArgumentException ex) {
            URL parsed = new URL(url);
            url = new URI(parsed.getProtocol(), parsed.getAuthority(), parsed.getPath(), parsed.getQuery(), parsed.getRef()).toString();
        }

        return url;
    }

    private List<SongListItem> parseLinks(JSONObject dataObject) throws JSONException {

        List<SongListItem> results = new ArrayList<SongListItem>();
        JSONArray linkArray = dataObject.getJSONObject("data").getJSONArray("links");

        for (int i = 0; i < linkArray.length(); i++) {
            JSONObject linkObj = linkArray.getJSONObject(i);
            if (linkObj == null) {
                continue;
            }

            String artist = linkObj.optString("source");
            String rawTitle = linkObj.optString("filename");
            String title;
            String link = linkObj.getString("url");

            try {
                link = toValidUri(link);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                continue;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                continue;
            }

            title = rawTitle.trim().replaceAll(" +"," ");

            Map<String, String> params = new HashMap<String, String>();
            params.put("url", link);
            results.add(new SongListItem(artist, title, getTagName(), params));
        }

        return results;

    }

    // Subtracts a repeating key from every character of the response body
    private static String unscramble(String scrambled) {
        String key = ApiConfig.decode(new int[]{-826, 425, 66, 236, -263, 644, -739, -820, 467, 85, 203, -273, 649, -741, -787, 396, 83, 209, -223,
                645, -769, -816, 394, 127, 173, -261, 643, -759, -788, 446, 112, 199, -226, 645, -739, -775, 414, 64, 205, -291, 631, -728, -808, 433,
                125, 172, -272, 669, -758, -802, 421, 122, 197, -229, 618, -789, -823, 452, 108, 206, -272, 639, -734, -811, 432, 89, 211, -234, 647,
                -724, -841, 396, 111, 173, -272, 674, -760, -783, 415, 84, 234, -257, 669, -773, -781, 459, 111, 239, -223, 636, -748, -790, 447, 81,
                173, -252, 676, -735, -770, 458});

        StringBuilder result = new StringBuilder(scrambled.length());

        for (int i = 0; i < scrambled.length(); i++) {
            char newChar = (char) ((scrambled.charAt(i) - key.charAt(i % key.length())) % 65535);
            result.append(newChar);
        }

        return result.toString();
    }

    // First 32 hex chars of the SHA-1 of the term wrapped in the salt
    private static String sign(String input) {

        int[] magic = {'S', 'I', 'G', 'N', 'I', 'N', 'G', '_', 'S', 'A', 'L', 'T'};

        magic[0]++;
        magic[1]++;
        magic[7]++;
        magic[8]++;

        StringBuilder magicString = new StringBuilder();
        for (int ch : magic) {
            magicString.append((char) ch);
        }

        String magicStr = magicString.toString();

        String msg = magicStr + input + magicStr +
                ApiConfig.decode(new int[]{-793,456,118,169,-233,677,-787,-792,456,128,233,-234,676,-741,-792,446,123,220,-232,665,-724,-781,450,109});

        return sha1Hex(msg).substring(0, 32);

    }

    private static String sha1Hex(String msg) {
        String sha1 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(msg.getBytes());
            byte[] msgDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < msgDigest.length; i++) {
                hexString.append(String.format("%02x", 0xFF & msgDigest[i]));
            }

            return hexString.toString().toLowerCase(Locale.US);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sha1;
    }
}

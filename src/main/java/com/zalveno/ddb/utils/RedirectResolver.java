/*
 * Finds the final target of a URL on a background thread by sending HEAD requests and following
 * 301 and 302 Location headers until the depth limit. The outcome goes through ResolveCallback on
 * a Handler built on the thread that called resolve, so that thread needs a Looper. Any failure,
 * including an over-deep chain, is reported through onError instead of onResolved.
 */
package com.zalveno.ddb.utils;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RedirectResolver {

	private ResolverThread worker;
	
	public interface ResolveCallback {
		public void onResolved(String url);
		public void onError(Throwable t);
	}
	
	private RedirectResolver(String url, ResolveCallback callback) {
		worker = new ResolverThread(url, callback);
		worker.start();
	}
	
	/**
	 * Returns at once; the request runs on the thread started by the constructor, and the callback
	 * fires later.
	 */
	public static RedirectResolver resolve(String url, ResolveCallback callback) {
		return new RedirectResolver(url, callback);
	}
	
	private static class RedirectException extends Exception {

		public RedirectException(String msg) {
			super(msg);
		}
		
	}
	
	private class ResolverThread extends Thread {
	    	
		private String url;
		private Handler handler;
		private ResolveCallback callback;
		
	    public ResolverThread(String url, ResolveCallback callback) {
	    	this.url = url;
	    	// The Handler is created here, on the caller's thread, which is what routes every
	    	// callback back to that thread.
	    	this.handler = new Handler();
	    	this.callback = callback;
	    }
	    
	    public void run() {
	    	try {
	    		// Resolution starts at depth 0, so the counting in resolveRedirects begins with
	    		// the caller's URL.
	    		final String resolved = resolveRedirects(url, 0);
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResolved(resolved);
						// The reference is dropped after the single delivery; each run posts
						// exactly one result or error.
						callback = null;
					}
	    		});
	    	} catch (final RedirectException ex) {
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(ex);
						callback = null;
					}
	    		});
	    	} catch (final Exception ex) {
	    		handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(ex);
						callback = null;
					}
	    		});
			}
	    }
	    
		/**
		 * Follows HTTP redirects of the given URL, at most five deep, and returns the final URL.
		 * 
		 * @param url
		 * @param depth
		 */
		private String resolveRedirects(String url, int depth) throws RedirectException, MalformedURLException, IOException {
			// Requests run at depths 0 through 5, so five redirects are followed and a sixth
			// raises RedirectException.
			if ( depth > 5 ) {
				throw new RedirectException("Maximum number of HTTP redirects (5) reached!");
			} else {
				// Resolve any redirections in the URI
				AppLog.logInfo(RedirectResolver.class, "Checking for redirections: " + url);
				HttpURLConnection urlConnection = (HttpURLConnection)(new URL(url).openConnection());
				urlConnection.setConnectTimeout(20000); // 20 seconds should be sufficient
				urlConnection.setReadTimeout(20000); // 20 seconds should be sufficient
				// HEAD fetches only the status and headers, which is all the check needs.
				urlConnection.setRequestMethod("HEAD");
				urlConnection.addRequestProperty("Accept-Encoding","identity");
				urlConnection.addRequestProperty("Cache-Control","no-transform");
				urlConnection.addRequestProperty("Connection","close");
				// Redirects are followed by hand so that each hop is counted against the limit.
				urlConnection.setInstanceFollowRedirects(false);
				int responseCode;
				String redirectedUrl;
				// The connection is closed even if reading the status throws; the exception then
				// reaches run and becomes onError.
				try {
					responseCode = urlConnection.getResponseCode();
					redirectedUrl = urlConnection.getHeaderField("Location");
				} finally {
					urlConnection.disconnect();
				}
				if ( (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
					  responseCode == HttpURLConnection.HTTP_MOVED_TEMP) 
					 && redirectedUrl != null && redirectedUrl.length() > 0 ) {
					// A relative Location is taken against the current URL.
					url = resolveRedirects(new URL(new URL(url), redirectedUrl).toString(), depth+1);
				} else {
					AppLog.logInfo(RedirectResolver.class, "Final URL found: " + url);
				}
			}
			
			return url;
		}
	    
	}
	
	
}

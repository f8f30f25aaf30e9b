package com.zalveno.ddb.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.zalveno.music.R;

/**
 * Dedicated activity which hosts the "More apps" web page.
 * The page is made visible once the user taps the "yes" button; "no" closes the activity.
 */
public class MoreAppsActivity extends Activity {
	private WebView webView;
	private Button yesButton;
	private Button noButton;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView; the platform throws if a window feature is requested
		// after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_moreapps);
		
		this.webView = (WebView)this.findViewById(R.id.wbv_webview);
		this.yesButton = (Button)this.findViewById(R.id.btn_yes);
		this.noButton = (Button)this.findViewById(R.id.btn_no);
		
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setBackgroundColor(0x00000000);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// The URL is the "url" extra set by start(). The page loads right away, while the yes
		// button only changes its visibility.
		this.webView.loadUrl(this.getIntent().getStringExtra("url"));
		
		this.noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreAppsActivity.this.finish();
			}
		});
		
		this.yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreAppsActivity.this.webView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Starts the activity if a network connection is available.
	 * @param activity Parent activity
	 * @param url The web page to navigate to
	 */
	public static void start(Activity activity, String url) {
		// Without a connected network this does nothing, and the caller is not told.
		if (MoreAppsActivity.isNetworkAvailable(activity)) {
			Intent intent = new Intent(activity, MoreAppsActivity.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Checks if there is an available Internet connection.
	 * @param context Caller activity's context
	 * @return true if the device has an active Internet connection
	 */
	private static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Null when there is no active network.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
}

/*
 * Shows a two-tab screen: a search tab whose list SearchResultsAdapter fills, and a downloads tab
 * that mirrors DownloadService's tasks. The activity binds to the service in onStart and unbinds
 * in onStop. While bound, a 500 ms runnable refreshes the download list from the service. Tapping
 * a search result opens a preview dialog, whose callbacks resolve and download songs after
 * storage, free-space and duplicate-file checks. Delete, cancel and duplicate confirmations come
 * back through onPositiveClick, keyed by request code 0, 1 or 2. The banner and exit loaders are
 * built from ConfigPreferences priorities and rebuilt when a config update changes them.
 */
package com.zalveno.music;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.support.v4.app.FragmentActivity;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.zalveno.music.DownloadService.DownloadTask;
import com.zalveno.ddb.ads.AdLoader;
import com.zalveno.ddb.ads.AdWaterfall;
import com.zalveno.ddb.utils.AppLog;
import com.zalveno.ddb.utils.MessageDialogFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity implements ConfigUpdater.UpdateListener, DownloadViewHolder.ItemClickListener,
																PreviewDialogFragment.PreviewDialogListener, MessageDialogFragment.OnMessageDialogListener
{		
	/**
	 * Passed to createSearchers at startup and again for each search, so every search gets a new
	 * set of searchers.
	 */
	private static final String[] SEARCH_PROVIDERS = new String[] { "gs", "pl", "ex", "xi", "so" };
	/**
	 * Each network list is joined and handed to ConfigPreferences, and the loaders use the
	 * priority order that comes back.
	 */
	private static final String[] BANNER_NETWORKS = new String[] { "mc", "lb", "sa", "im", "mf", "ym" };
	public static final String[] FULLSCREEN_NETWORKS = new String[] { "mc", "md", "sa", "im", "mf", "lb" };
	private static final String[] EXIT_NETWORKS = new String[] { "sa", "lb", "md", "mc", "im", "mf" };
	private ConfigPreferences configPreferences;
	private AdWaterfall interstitialAds;
	private AdLoader bannerAds;
	private ActionBar actionBar;
	private ViewFlipper viewFlipper;
	private ListView songList;
	private ListView downloadList;
	private ImageButton searchButton;
	private ImageButton clearSearchButton;
	private EditText queryField;
	private DownloadListAdapter downloadAdapter;
	private SearchResultsAdapter songAdapter;
	private RequestQueue requestQueue;
	/**
	 * One connector per activity, bound in onStart and unbound in onStop; the service is reached
	 * only while isBound is true.
	 */
	private DownloadServiceConnector downloadConnector = new DownloadServiceConnector();
	private Handler handler = new Handler();
	/**
	 * Disables the search button while a search loads and enables it again on finish, whether or
	 * not the search failed.
	 */
	private SearchResultsAdapter.SearchResultsListener searchListener = new SearchResultsAdapter.SearchResultsListener()
	{
		@Override
		public void onLoadStarted()
		{
			AppLog.logInfo(MainActivity.class, "SearchAdapter::onStartedLoading");
			searchButton.setEnabled(false);
		}
		
		@Override
		public void onLoadFinished(boolean failed, Throwable error)
		{
			AppLog.logInfo(MainActivity.class, "SearchAdapter::onFinishedLoading");
			searchButton.setEnabled(true);
		}
	};
	
	/**
	 * Starts once the service is bound and repeats every 500 ms until onStop removes it; while
	 * unbound it skips the refresh but keeps rescheduling.
	 */
	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (downloadConnector.isBound())
				downloadAdapter.refresh(downloadConnector.getService(), downloadList);
			handler.postDelayed(this, 500);
		}		
	};
		
	/**
	 * Marks the row, then posts the scroll so it runs after this click callback has returned.
	 */
	private AdapterView.OnItemClickListener downloadItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			downloadAdapter.setSelectedPosition(position);
			handler.post(new Runnable() {
				@Override
				public void run() {
					downloadList.smoothScrollToPosition(position);
				}
			});
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// Searches on the keyboard's search action, or on Enter from a hardware key, which
			// arrives as IME_NULL. Only its ACTION_DOWN counts, so a key press does not search
			// twice; returning true consumes the event.
			if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
					(actionId == EditorInfo.IME_NULL &&
						event != null &&
						event.getAction() == KeyEvent.ACTION_DOWN))
			{
				performSearch();
				result = true;
			}
			return result;
		}		
	};

	private AdapterView.OnItemClickListener songItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SongListItem item = (SongListItem)songAdapter.getItem(position);
			// A null item from the adapter opens no preview.
			if (item != null)
				PreviewDialogFragment.newInstance(item).show(getSupportFragmentManager(), "preview_dlg_tag");
		}
	};
	
	private View.OnClickListener clearClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Empties the query, then refocuses the field and forces the keyboard open so typing
			// can resume at once.
			queryField.setText(new String());
			queryField.requestFocus();
			showKeyboard();
		}		
	};
	
	private Runnable clearErrorRunnable = new Runnable()
	{
		@Override
		public void run() {
			// Clears the empty-query error that performSearch shows, 3 seconds after it appears.
			queryField.setError(null);
		}		
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			performSearch();
		}
	};

	private ActionBar.TabListener tabListener = new ActionBar.TabListener()
	{
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Tab positions map directly to ViewFlipper children: 0 is search and 1 is downloads,
			// in the order bindViews adds the tabs.
			viewFlipper.setDisplayedChild(tab.getPosition());
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		configPreferences = ConfigPreferences.getInstance(getApplicationContext());
		requestQueue = Volley.newRequestQueue(this);
		// The adapters must exist before bindViews, which attaches them to the lists.
		songAdapter = new SearchResultsAdapter(	searchListener,
												SearchResultsAdapter.createSearchers(configPreferences,
																					requestQueue,
																					getApplicationContext(),
																					SEARCH_PROVIDERS),
												getLayoutInflater());
		downloadAdapter = new DownloadListAdapter(getLayoutInflater(), this);
		bindViews();
		bannerAds = new AdLoader(configPreferences.getBannerPriorities(AdLoader.join(BANNER_NETWORKS)),
																	this,
																	(ViewGroup)findViewById(R.id.frl_ads),
																	getLayoutInflater());
		bannerAds.loadNext();
		// Shown from onBackPressed; when it is dismissed, the activity finishes.
		interstitialAds = new AdWaterfall(	configPreferences.getExitPriorities(AdWaterfall.join(EXIT_NETWORKS)),
																						this,
																						new AdWaterfall.DismissListener()
		{
			@Override
			public void onDismissed() {
				finish();
			}
		});
		// Runs the launching intent through the same tab routing as later intents; this needs
		// actionBar and viewFlipper from bindViews.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		AppLog.logInfo(MainActivity.class, "onNewIntent");
		// A missing extra reads as 0, which matches no case and leaves the current tab shown.
		switch (intent.getIntExtra("notification_id", 0))
		{
			case 268435458:
			case DownloadService.DOWNLOAD_PROGRESS:
				actionBar.selectTab(actionBar.getTabAt(1));
				viewFlipper.setDisplayedChild(1);
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels the pending config update and the running searches before the activity goes
		// away.
		ConfigUpdater.getInstance(requestQueue, getApplicationContext()).cancelUpdates();
		songAdapter.cancelSearches();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Milliseconds since the last full-screen ad; under the configured interval, fetched with
		// 120000 ms passed in, back behaves normally.
		long elapsedTime = System.currentTimeMillis() - configPreferences.getLastInterstitialTimestamp();
		if (elapsedTime < configPreferences.getFullScreenInterval(120000L))
			super.onBackPressed();
		else
		{
			// Result 1 records the time and still goes back. Result 2 records the time and
			// returns, leaving the ad's dismiss listener to call finish. Any other result goes
			// back without recording.
			switch (interstitialAds.showAd())
			{
				case 1:
					configPreferences.setLastInterstitialTimestamp(System.currentTimeMillis());
					break;
				case 2:
					configPreferences.setLastInterstitialTimestamp(System.currentTimeMillis());
					return;
			}
			super.onBackPressed();
		}
	}
	
	public void onStuffClick(View view)
	{
		bannerAds.loadNext();
	}
	
	private void bindViews()
	{
		// bindViews also sets up the action bar tabs, so it runs once from onCreate after
		// setContentView.
		actionBar = getActionBar();
		viewFlipper = (ViewFlipper)findViewById(R.id.vfl_main);
		songList = (ListView)findViewById(R.id.lvw_songs);
		downloadList = (ListView)findViewById(R.id.lvw_downloads);
		searchButton = (ImageButton)findViewById(R.id.btn_search);
		clearSearchButton = (ImageButton)findViewById(R.id.btn_clear_search);
		queryField = (EditText)findViewById(R.id.txt_query);
		
		// tab navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.search)).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.downloads)).setTabListener(tabListener));
		// Starts on the search page to match the first tab.
		viewFlipper.setDisplayedChild(0);
	
		songList.setAdapter(songAdapter);
		songList.setOnItemClickListener(songItemClickListener);
		downloadList.setAdapter(downloadAdapter);
		downloadList.setOnItemClickListener(downloadItemClickListener);
		
		searchButton.setOnClickListener(searchClickListener);
		clearSearchButton.setOnClickListener(clearClickListener);
		queryField.setOnEditorActionListener(editorActionListener);
	}

	@Override
	protected void onStop()
	{
		// Unbinds and stops the refresh runnable while the activity is not visible.
		super.onStop();
		downloadConnector.unbind(getApplicationContext());
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The refresh loop starts only from the bound callback, so it never runs before the
		// service is available.
		downloadConnector.bind(getApplicationContext(), new DownloadServiceConnector.ServiceBoundListener()
		{
			@Override
			public void onServiceBound(DownloadService service) {
				handler.post(refreshRunnable);
			}
		});
		
		// Passes 900000 ms (15 minutes) and this activity as listener, so onConfigUpdated is
		// called when new config arrives.
		if (ConfigUpdater.getInstance(	requestQueue, getApplicationContext())
									.updateIfDue(	900000L,
																this))
			AppLog.logWarn(MainActivity.class, "Successfully started the config updater!");
	}
	
	private boolean showOfflineWarningIfNeeded()
	{
		boolean dialogShown = false;
		// Shows the offline dialog with request code 3 and reports whether it was shown, so
		// callers can stop.
		if (!AppUtils.isOnline(this))
		{
			AppUtils.createDialog(this, 3, null).show(getSupportFragmentManager(), "offline_warning_dlg");
			dialogShown = true;
		}
		return dialogShown;
	}
	
	private boolean showStorageWarningIfFull(long requiredBytes)
	{
		boolean dialogShown = false;
		File dstFile = AppUtils.getMusicDirectory();
		// A null music directory is skipped here because callers run
		// showStorageInaccessibleWarning first.
		if (dstFile != null && !StorageDialogFragment.hasEnoughSpace(dstFile.getAbsolutePath(), requiredBytes))
		{
			StorageDialogFragment.newInstance(4, dstFile.getAbsolutePath(), null).show(getSupportFragmentManager(), "storage_usage_dlg");
			dialogShown = true;
		}
		return dialogShown;
	}

	private boolean showStorageInaccessibleWarning()
	{
		boolean dialogShown = false;
		File musicDirectory = AppUtils.getMusicDirectory();
		if (musicDirectory == null)
		{
			MessageDialogFragment dialog 
				= 	MessageDialogFragment.newInstance(5,
																			getString(R.string.inaccessible_storage),
																			getString(R.string.inaccessible_storage_msg),
																			getString(R.string.ok),
																			null);
			// Not cancelable, so the user has to press OK.
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "storage_usage_dlg");
			dialogShown = true;
		}
		return dialogShown;
	}
	
	private void performSearch()
	{
		// Whitespace-only input such as "   " trims to empty and shows the error; a non-empty
		// query is sent untrimmed.
		if (queryField.getText().toString().trim().length() == 0)
		{
			// Removing the pending clear first gives each new error a full 3 seconds.
			handler.removeCallbacks(clearErrorRunnable);
			queryField.setError(getString(R.string.empty_field_error));
			handler.postDelayed(clearErrorRunnable, 3000);				
		}
		else if (!showOfflineWarningIfNeeded())
		{
			// A fresh set of searchers is created for every search.
			songAdapter.search(	queryField.getText().toString(),
												SearchResultsAdapter.createSearchers(configPreferences,
																										requestQueue,
																										getApplicationContext(),
																										SEARCH_PROVIDERS));
			hideKeyboard();		
		}
	}
	
	private void hideKeyboard()
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
												.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
	}
	
	private void showKeyboard()
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(queryField, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public boolean resolveSong(SongListItem song, TagProvider.StreamCallback callback)
	{
		return songAdapter.resolveSong(song, callback);
	}

	@Override
	public boolean downloadSong(SongListItem song, String url)
	{
		// Built before the checks below, which then reject an inaccessible directory before
		// anything is queued.
		String dstFilename = new File(AppUtils.getMusicDirectory(),
				AppUtils.sanitizeFileName(song.getDisplayName() + ".mp3")).toString();
		if (showStorageInaccessibleWarning())
			return false;
		else if (showStorageWarningIfFull(10 * 1024 * 1024 * 2))
			return false;
		File dstFile = new File(dstFilename);
		// For an existing file, the dialog's extras carry the song, url and a numbered alternative
		// name; answering yes queues that name through onPositiveClick case 2.
		if (dstFile.exists())
		{
			Bundle extras = new Bundle();
			extras.putSerializable("song", song);
			extras.putString("url", url);
			extras.putString("destination", uniqueFileName(AppUtils.getMusicDirectory(), song));
			MessageDialogFragment
				.newInstance(	2,
											getString(R.string.warning),
											getString(R.string.fmt_duplicate_msg, song.getDisplayName()),
											getString(R.string.yes),
											getString(R.string.no),
											extras)
				.show(getSupportFragmentManager(), "song_duplicate_dlg");
			return false;
		}
		return enqueueDownload(song, url, dstFilename);
	}
	
	private boolean enqueueDownload(SongListItem song, String url, String destination)
	{
		// While unbound the request is dropped with no message; name and artist become the
		// properties the service uses for its notification title and these dialogs.
		if (downloadConnector.isBound())
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("name", song.getName());
			properties.put("artist", song.getArtist());
			AppLog.logInfo(MainActivity.class, "Storage Directory: " + destination);
			downloadConnector.getService().addTask(	url,
																							destination,
																							properties);
		}
		return false;
	}
	
	private static String uniqueFileName(File directory, SongListItem song)
	{
		// Numbering starts at 1: if "Song (1).mp3" exists, the result is "Song (2).mp3".
		long uniqueId = 0;
		File file;
		do
		{
			++ uniqueId;
			file = new File(directory, AppUtils.sanitizeFileName(song.getDisplayName() + " (" + uniqueId + ")" + ".mp3"));
		} while (file.exists());
		return file.toString();
	}
	
	@Override
	public void onPlayClick(DownloadTask task, int position)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(task.getDestination())), "audio/*");
		startActivity(intent);
	}

	@Override
	public void onDeleteClick(DownloadTask task, int position)
	{
		Bundle extras = new Bundle();
		// Stores the row position for onPositiveClick's request code 0.
		extras.putInt("position", position);
		MessageDialogFragment.newInstance(0,
															getString(R.string.confirm),
															getString(R.string.fmt_delete_msg, task.getProperties().get("name")),
															getString(R.string.yes),
															getString(R.string.no),
															extras).show(getSupportFragmentManager(), "song_delete_dlg");
	}

	@Override
	public void onCancelClick(DownloadTask task, int position)
	{
		Bundle extras = new Bundle();
		// Stores the row position for request code 1, which cancels rather than deletes.
		extras.putInt("position", position);
		MessageDialogFragment.newInstance(1,
																getString(R.string.confirm),
																getString(R.string.fmt_cancel_msg, task.getProperties().get("name")),
																getString(R.string.yes),
																getString(R.string.no),
																extras)
												.show(getSupportFragmentManager(), "song_cancel_dlg");		
	}
	
	@Override
	public void onRetryClick(DownloadTask task, int position)
	{
		// Repeats the storage checks from downloadSong before retrying; resumeTask ignores tasks
		// that are not FAILED.
		if (showStorageInaccessibleWarning())
			return;
		else if (showStorageWarningIfFull(10 * 1024 * 1024 * 2))
			return;
		if (downloadConnector.isBound())
			downloadConnector.getService().resumeTask(task);
	}

	@Override
	public void onNeutralClick(int requestCode, Bundle extras) {
		AppLog.logInfo(MainActivity.class, "onNeutralButton");
	}

	@Override
	public void onPositiveClick(int requestCode, Bundle extras) {
		AppLog.logInfo(MainActivity.class, "onPositiveButton");
		int position;
		switch (requestCode)
		{
			case 0:
				if (downloadConnector.isBound()) {
					position = extras.getInt("position");
					// The list can shrink while the dialog is open, so the position is checked
					// against the adapter's current count first.
					if (downloadAdapter.getCount() > position)
					{
						downloadConnector.getService()
								.deleteTask((DownloadTask)downloadAdapter.getItem(position));
					  // Clears the selection when the selected row is the one removed.
					  if (position == downloadAdapter.getSelectedPosition())
					  	downloadAdapter.setSelectedPosition(-1);
					}
				}
				break;
				
			case 1:
				if (downloadConnector.isBound()) {
					position = extras.getInt("position");
					if (downloadAdapter.getCount() > position)
					{
						downloadConnector.getService()
								.cancelTask((DownloadTask)downloadAdapter.getItem(position));
					  // Same position and selection handling as case 0, but the file is only
					  // removed by the worker once it sees the cancel flag.
					  if (position == downloadAdapter.getSelectedPosition())
					  	downloadAdapter.setSelectedPosition(-1);
					}
				}
				break;
			
			case 2:
				// Queues the duplicate download under the numbered name that downloadSong put in
				// the extras.
				enqueueDownload(	(SongListItem)extras.getSerializable("song"),
												extras.getString("url"),
												extras.getString("destination"));
				break;
		}
	}

	@Override
	public void onNegativeClick(int requestCode, Bundle extras) {
		AppLog.logInfo(MainActivity.class, "onNegativeButton");
	}

	@Override
	public void onConfigUpdated()
	{
		// Rebuilt only when the configured order differs, so an unchanged config keeps the loaded
		// ads.
		if (!interstitialAds.matchesNetworkOrder(configPreferences.getExitPriorities(AdWaterfall.join(EXIT_NETWORKS))))
		{
			AppLog.logInfo(MainActivity.class, "Interstitial priorities are not up to date! Reloading interstitials!");
			interstitialAds = new AdWaterfall(	configPreferences.getExitPriorities(AdWaterfall.join(EXIT_NETWORKS)),
																							this,
																							new AdWaterfall.DismissListener()
			{
				@Override
				public void onDismissed() {
					finish();
				}
			});			
		}
		if (!bannerAds.matchesProviders(configPreferences.getBannerPriorities(AdLoader.join(BANNER_NETWORKS))))
		{
			AppLog.logInfo(MainActivity.class, "Banner priorities are not up to date! Reloading banner!");
			bannerAds = new AdLoader(	configPreferences.getBannerPriorities(AdLoader.join(BANNER_NETWORKS)),
															this,
															(ViewGroup)findViewById(R.id.frl_ads),
															getLayoutInflater());
			// The replacement loader starts loading at once, as the first one does in onCreate.
			bannerAds.loadNext();
		}
	}
}

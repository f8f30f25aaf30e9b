/*
 * Feeds a list view with songs gathered from an ordered array of TagProvider searchers, asking one
 * searcher at a time. search clears the list and starts the first searcher. Its callback appends
 * results, and when a searcher finishes empty or fails, the next one starts automatically. getView
 * also starts the next searcher once a row within four of the end is drawn. An extra loading row
 * follows the songs until endReached is set, which happens when a load ends on the last searcher.
 * resolveSong asks the searchers in order to turn a chosen result into a stream URL.
 */
package com.zalveno.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.RequestQueue;
import com.zalveno.ddb.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends BaseAdapter {
	private boolean loading;
	private boolean endReached;
	private TagProvider[] searchers;
	private List<SongListItem> results;
	private String query;
	/**
	 * -1 means no searcher has started yet. startNextSearcher increments before use, so the first
	 * search runs searchers[0].
	 */
	private int searcherIndex;
	private LayoutInflater inflater;
	private SearchResultsListener resultsListener;

	private TagProvider.SearchCallback searchCallback = new TagProvider.SearchCallback() {
		@Override
		public void onResults(List<SongListItem> songs) {
			AppLog.logInfo(SearchResultsAdapter.class, "onSearchResults");
			// Appends rather than replaces, so results from several searchers pile up in searcher
			// order.
			results.addAll(songs);
			notifyDataSetChanged();
		}

		@Override
		public void onError() {
			AppLog.logInfo(SearchResultsAdapter.class, "onError");
			// A failing searcher hands over to the next one. An error is reported only when no
			// further searcher starts.
			if (!startNextSearcher())
				notifyLoadState(true, null);
		}

		@Override
		public void onFinished() {
			AppLog.logInfo(SearchResultsAdapter.class, "onFinished");
			// An empty answer moves straight on to the next searcher. Any results end the load, so
			// later searchers wait until the user scrolls near the end.
			if (results.size() == 0) {
				if (!startNextSearcher())
					notifyLoadState(false, null);
			}
			else notifyLoadState(false, null);
		}
	};
	
	public SearchResultsAdapter(SearchResultsListener listener, TagProvider[] drivers, LayoutInflater inflater) {
		searchers = drivers;
		if (searchers == null)
			searchers = new TagProvider[]{};
		results = new ArrayList<SongListItem>();
		query = new String();
		loading = false;
		endReached = false;
		this.inflater = inflater;
		searcherIndex = -1;
		resultsListener = listener;
	}
	
	/**
	 * Joins with "|" between items: ("ex", "pl") gives "ex|pl", and no tags give an empty string.
	 */
	private static String joinTags(String... tags) {
		String fullTag = new String();
		for (int i = 0; i < tags.length; i++) {
			fullTag += fullTag.length() > 0 ? "|" : "";
			fullTag += tags[i];
		}
		return fullTag;
	}
	
	// Create searchers based on a priority list read from preferences.
	public static TagProvider[] createSearchers(ConfigPreferences prefs, RequestQueue requests, Context ctx, String[] fallback) {
		// Read driver priorities from preferences
		String order = prefs.getSearcherPriorities(joinTags(fallback));
		// The pipe is escaped because split takes a regex. Unknown identifiers are skipped and
		// repeated ones add another instance, so "pl|zz|so" yields a PleerSearcher followed by a
		// SogouSearcher.
		String[] identifiers = order.split("\\|");

		// Search drivers
		List<TagProvider> drivers = new ArrayList<TagProvider>();
		for (int i = 0; i < identifiers.length; i++) {
			if (identifiers[i].equalsIgnoreCase("ex"))
				drivers.add(new ExfmTagProvider(requests));
			else if (identifiers[i].equalsIgnoreCase("xi"))
				drivers.add(new XiamiResolver(requests));
			else if (identifiers[i].equalsIgnoreCase("so"))
				drivers.add(new SogouSearcher(requests));
			else if (identifiers[i].equalsIgnoreCase("gs"))
				drivers.add(new GrooveTagProvider(requests, ctx));
			else if (identifiers[i].equalsIgnoreCase("pl"))
				drivers.add(new PleerSearcher(requests));
			else if (identifiers[i].equalsIgnoreCase("dd"))
				drivers.add(new DidauSearcher(requests));
		}
		return drivers.toArray(new TagProvider[drivers.size()]);
	}

	public interface SearchResultsListener {
		public void onLoadFinished(boolean failed, Throwable error);
		public void onLoadStarted();
	}

	// Switches to loaded state
	private void notifyLoadState(boolean errorFlag, Throwable err) {
		loading = false;
		// With three searchers, a load that ends while searcherIndex is 2 sets endReached, which
		// removes the loading row and stops further loadMore calls.
		if (searcherIndex >= searchers.length - 1 && !endReached)
			endReached = true;
		notifyDataSetChanged();
		resultsListener.onLoadFinished(errorFlag, err);
	}

	// Switches to loading state
	private void notifyStarted() {
		loading = true;
		resultsListener.onLoadStarted();
	}

	@Override
	public int getCount() {
		int result;
		// Worked example: 10 results while loading or with more searchers left gives 11 rows, the
		// last being the loading row. 0 results and not loading gives 0, and once endReached is
		// set, 10 results give 10.
		if (endReached || (results.size() == 0 && !loading))
			result = results.size();
		else result = results.size() + 1;
		return result;
	}

	@Override
	public Object getItem(int position) {
		// The loading row lies past the results, so it has no item.
		if (position >= results.size())
			return null;
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// Checks if a certain position is close to the end of the list.
	private boolean isNearEnd(int position) {
		// With 20 results, positions 15 through 19 leave between 4 and 0 rows after them and count
		// as near the end.
		int remaining = results.size() - (position + 1);
		return remaining <= 4;
	}

	// Loads more resources
	private void loadMore() {
		// If no searcher accepts the query, loading ends, and after the last searcher the end is
		// reached.
		if (startNextSearcher())
			notifyStarted();
		else
			notifyLoadState(false, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Load more items if near the end of list
		if (!endReached && !loading && isNearEnd(position))
			loadMore();

		if (position >= results.size()) {
			// Use row for loading indicator
			convertView = getLoadingView(position, convertView, parent);
		}
		else {
			// Use row for a song item holder
			SongViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_song, parent, false);
				holder = new SongViewHolder(convertView);
				convertView.setTag(holder);
			}
			else holder = (SongViewHolder) convertView.getTag();
			holder.bind(results.get(position), position);
			// Set alternating list item colors
			int selColor = (position & 1) == 0 ? R.drawable.sel_list_item_even : R.drawable.sel_list_item_odd; 
			convertView.setBackgroundResource(selColor);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		int result;
		// Type 1 marks the loading row, so with two view types the list recycles loading rows only
		// into loading rows, and the SongViewHolder cast in getView always meets a song row.
		if (position >= results.size())
			result = 1;
		else result = 0;
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	// Gets a row for the loading indicator
	private View getLoadingView(int position, View view, ViewGroup parent) {
		View row = view;
		if (row == null)
			row = inflater.inflate(R.layout.item_loading, parent, false);
		return row;
	}

	// Searches for tracks for a given query
	public boolean search(String searchQuery, TagProvider[] overrideSearchers) {
		boolean result = false;
		cancelSearches();					// Cancels all requests
		results.clear();					// Clears current list
		// A null override keeps the current searchers.
		searchers = overrideSearchers == null ? searchers : overrideSearchers;
		searcherIndex = -1;					// Reset searcher index
		loading = false;
		endReached = false;
		query = searchQuery;
		// Notifies before starting so the list empties at once, even while the first request is
		// still pending.
		notifyDataSetChanged();
		// Start first searcher
		if (startNextSearcher()) {
			notifyStarted();
			result = true;
		}
		return result;
	}

	// Starts the next searcher in queue
	private boolean startNextSearcher() {
		boolean result = false;
		// Once the last searcher has run, this returns false without calling anything.
		if (searcherIndex < searchers.length - 1) {
			searcherIndex++;
			AppLog.logInfo(SearchResultsAdapter.class, "Starting Searcher: " + searchers[searcherIndex].getTagName());
			// Passes on the searcher's own answer; the searchers in this package return false when
			// they reject the query.
			result = searchers[searcherIndex].search(query, searchCallback);
		}
		return result;
	}

	// Tries to resolve song item to a playable url.
	public boolean resolveSong(SongListItem item, TagProvider.StreamCallback callback) {
		boolean handled = false;
		for (int i = 0; i < searchers.length; i++) {
			// The first provider that returns true handles the item, so searcher order also sets
			// resolution priority.
			if (searchers[i].resolve(item, callback)) {
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	public void cancelSearches() {
		for (int i = 0; i < searchers.length; i++)
			searchers[i].cancel();
		// With the query cleared, a later loadMore hands the searchers an empty query, which those
		// in this package reject.
		query = new String();
	}
}

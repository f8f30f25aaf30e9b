package com.zalveno.music;

import java.util.List;

/**
 * A web service that finds songs for a query and turns the songs it found into stream URLs.
 * Each provider tags the SongListItems it creates, so it only resolves its own songs.
 */
public interface TagProvider {

	/**
	 * Returns false when the query is not sent; otherwise the callback hears the results later.
	 */
	public boolean search(String query, SearchCallback callback);

	/**
	 * Drops this provider's pending requests.
	 */
	public void cancel();

	/**
	 * Returns false when the song was found by another provider.
	 */
	public boolean resolve(SongListItem song, StreamCallback callback);

	/**
	 * Stored in each SongListItem the provider creates. resolve compares it with equals, so it
	 * must stay the same for the life of saved items.
	 */
	public String getTagName();

	/**
	 * In the providers here, a parsed answer gives onResults then onFinished. A failure gives
	 * onError alone.
	 */
	public interface SearchCallback {
		public void onResults(List<SongListItem> songs);
		public void onError();
		public void onFinished();
	}

	public interface StreamCallback {
		public void onStreamReady(SongListItem song, String url);
		public void onError(SongListItem song);
	}
}

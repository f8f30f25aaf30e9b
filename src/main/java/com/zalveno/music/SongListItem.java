package com.zalveno.music;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A simple container class representing a playlist item.
 * It stores an artist name, a song name and the tag of the TagProvider which
 * was responsible for creating it in the first place.
 * The tag is important because it gets passed in to the TagProvider if the song needs to obtain
 * a stream URL when it is about to be played.</p>
 * @see TagProvider
 */
public class SongListItem implements Serializable {
	private String artist;
	private String name;
	private String resolverTag;
	
	private Map<String, String> params;
	
	public SongListItem(String artist, String name, String resolverTag, Map<String, String> params) {
		this.artist = artist;
		this.name = name;
		// The caller's map is copied, so its later changes do not reach the item; a null map
		// throws here.
		this.params = new HashMap<String, String>(params);
		this.resolverTag = resolverTag;

		// Artist and name may be null; only the tag is required, since resolve uses it to pick the
		// provider.
		if (this.resolverTag == null || this.resolverTag.length() == 0) {
			throw new IllegalArgumentException("SongListItem resolverTag can not be null or zero length!");
		}
	}
		
	public Map<String,String> getParams() {
		return this.params;
	}
	
	public String getArtist() {
		return this.artist;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * Blank means null or whitespace only. Artist "A" with name " " gives "A"; both blank give "".
	 */
	public String getDisplayName() {
		boolean validArtist = (this.artist != null && this.artist.trim().length() > 0);
		boolean validName = (this.name != null && this.name.trim().length() > 0);
		
		if (validArtist && validName) {
			return this.artist + " - " + this.name;
		}
		if (!validArtist && validName) {
			return this.name;
		}
		
		return validArtist ? this.artist : new String();
	}
	
	public String getResolverTag() {
		return this.resolverTag;
	}
}

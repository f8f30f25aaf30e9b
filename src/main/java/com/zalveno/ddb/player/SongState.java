/*
 * Holds the last song's path, artist, name, playback position and duration, and stores them under
 * five SharedPreferences keys. The constructor checks the path on disk and blanks all fields when
 * the file is missing, so a stale saved song loads as the empty state.
 */
package com.zalveno.ddb.player;

import android.content.SharedPreferences;

import java.io.File;

public class SongState {
    
    private String path;
    private String artist;
    private String name;
    private int duration;
    private int position;
    
    public SongState() {
        this("", "", "", 0, 0);
    }

    public SongState(String path, String artist, String name, int position, int duration) {
        // Starts true so that, if the File check throws, the given values are kept rather than
        // blanked; an empty path gives a file that does not exist and so the empty state.
        boolean fileExists = true;
        
        try {
            fileExists = new File(path).exists();
        } catch (Exception e) {
            // Ignore this!
        }
        
        if ( !fileExists ) {
            this.name = "";
            this.artist = "";
            this.path = "";
            this.duration = 0;
            this.position = 0;
        } else {
            this.path = path;
            this.artist = artist;
            this.name = name;
            this.position = position;
            this.duration = duration;
        }
    }

    /**
     * Missing keys fall back to empty strings and 0. Position is passed before duration to match
     * the constructor's parameter order.
     */
    public static SongState load(SharedPreferences prefs) {
        return new SongState(
                prefs.getString("song_state_path", ""),
                prefs.getString("song_state_artist", ""),
                prefs.getString("song_state_name", ""),
                prefs.getInt("song_state_position", 0),
                prefs.getInt("song_state_duration", 0));
    }
    
    public boolean save(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("song_state_path", path);
        ed.putString("song_state_artist", artist);
        ed.putString("song_state_name", name);
        ed.putInt("song_state_position", position);
        ed.putInt("song_state_duration", duration);
        // commit writes synchronously and returns whether the write succeeded.
        return ed.commit();
    }
    
}

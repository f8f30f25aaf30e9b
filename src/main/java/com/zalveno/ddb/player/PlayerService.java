package com.zalveno.ddb.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.zalveno.music.ServiceBase;

/**
 * Service that keeps the current song's state across restarts through its own SharedPreferences
 * file.
 */
public class PlayerService extends ServiceBase {

    private int playState = 0;
    private MediaPlayer mediaPlayer = null;
    private SongState songState;
    private SharedPreferences prefs;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // onDestroy saves to this file, so the name must stay the same for the restore to find the
        // saved state.
        prefs = getSharedPreferences("player_service", Context.MODE_PRIVATE);
        
        // Restore the last state
        songState = SongState.load(prefs);
    }

    @Override
    public void onDestroy() {
        // The player is released before the state is saved.
        if ( mediaPlayer != null )
            mediaPlayer.release();
        
        // Save the current state
        songState.save(prefs);
        
        super.onDestroy();
    }

    @Override
    protected void stopIfIdle() {
        // Stops only when no client is bound and playState is neither 1 nor 2; any other value,
        // including the initial 0, counts as idle.
        if ( getClientCount() == 0 &&
            playState != 2 &&
            playState != 1 )
            stopSelf();
    }

}

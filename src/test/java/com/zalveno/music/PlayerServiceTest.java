/*
 * Exercises PlayerService's song state in the "player_service" preferences, and its stopping once
 * unbound. save() writes a full state, and saved() reads it back as one pipe-joined string in
 * which absent keys show as null and -1. Each check can then compare a single string after a
 * create-and-destroy cycle of the service.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalveno.ddb.player.PlayerService;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PlayerServiceTest extends AppTestBase {

	private final SharedPreferences state = RuntimeEnvironment.getApplication().getSharedPreferences("player_service", Context.MODE_PRIVATE);

	private void save(String path) {
		state.edit().putString("song_state_path", path).putString("song_state_artist", "Nina Vale").putString("song_state_name", "Night Drive")
				.putInt("song_state_position", 1000).putInt("song_state_duration", 185400).commit();
	}

	private String saved() {
		return state.getString("song_state_path", null) + "|" + state.getString("song_state_artist", null) + "|" + state.getString("song_state_name", null)
				+ "|" + state.getInt("song_state_position", -1) + "|" + state.getInt("song_state_duration", -1);
	}

	@Test
	public void theSongStateIsRestoredAndSavedUnlessItsFileIsGone() throws Exception {
		File song = File.createTempFile("song", ".mp3");
		save(song.getPath());
		Robolectric.buildService(PlayerService.class).create().destroy();
		// The song file still exists, so the create-and-destroy cycle leaves all five saved values
		// as they were.
		assertEquals(song.getPath() + "|Nina Vale|Night Drive|1000|185400", saved());

		song.delete();
		Robolectric.buildService(PlayerService.class).create().destroy();
		// With the file deleted, the values come back as empty strings and zeros rather than the
		// null and -1 of absent keys, so the keys were rewritten, not removed.
		assertEquals("|||0|0", saved());
	}

	@Test
	public void itStopsOnceNoClientIsBound() {
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create().bind();
		// Robolectric's shadow records stopSelf calls; being bound, the service must not have
		// stopped itself yet.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		service.unbind();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}

/*
 * Drives the song preview dialog. One test taps a search result, waits for its stream, then plays,
 * pauses, and plays again after the activity has been paused, stopped and restarted. The other
 * test opens the dialog for a song id the service does not know and checks the error state. Views
 * change asynchronously, so each check that follows an action waits with waitFor rather than
 * asserting at once.
 */
package com.zalveno.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zalveno.host.AppHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

public class PreviewTest extends AppTestBase {

	@Test
	public void tappingASongResolvesItsStreamAndPlaysIt() throws Exception {
		// Players act as on a device: a call after release throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		launch("dd");
		// Clicking row 0 of the results opens the preview; idling the main looper lets the dialog
		// fragment show before it is looked up.
		shadowOf(search("rain")).performItemClick(0);
		AppHost.idle();
		final AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals("Summer Rain", ((TextView) dialog.findViewById(R.id.lbl_name)).getText().toString());
		waitFor(() -> dialog.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
		// Once the stream is ready the download button is enabled; in the error case below it
		// stays disabled.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

		click(dialog.findViewById(R.id.btn_play));
		waitFor(() -> dialog.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.lbl_player_position).getVisibility());
		// Elapsed over total time: the 185400 ms duration that AppHost gives every file is 185 s,
		// which is 3 min 5 s, shown as 03:05.
		assertEquals("00:00 / 03:05", ((TextView) dialog.findViewById(R.id.lbl_player_position)).getText().toString());
		click(dialog.findViewById(R.id.btn_pause));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_play).getVisibility());

		// Leaving releases the paused player; back again, play builds a new one.
		controller.pause().stop().start().resume();
		click(dialog.findViewById(R.id.btn_play));
		waitFor(() -> dialog.findViewById(R.id.btn_pause).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aStreamThatCannotBeResolvedShowsTheErrorAndKeepsDownloadDisabled() throws Exception {
		launch("gs");
		Map<String, String> params = new HashMap<String, String>();
		params.put("song_id", "99");
		// The song is built by hand with song_id 99, which the service does not know, so resolving
		// its stream fails.
		PreviewDialogFragment.newInstance(new SongListItem("a", "b", "groove_tag", params)).show(activity.getSupportFragmentManager(), "preview_dlg_tag");
		AppHost.idle();
		final AlertDialog dialog = (AlertDialog) latestDialog();
		waitFor(() -> dialog.findViewById(R.id.lbl_error_msg).getVisibility() == View.VISIBLE);
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// INVISIBLE, unlike GONE, keeps the play button's space in the layout.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_play).getVisibility());
	}
}

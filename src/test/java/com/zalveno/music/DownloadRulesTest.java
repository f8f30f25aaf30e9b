/*
 * Tests the rules applied before a download starts: destination names are cleaned and numbered
 * when already taken, a download or retry needs a mounted Music folder with more than 20 MB free,
 * and a connection that cannot be made fails only its own task. Tasks are read from the running
 * DownloadService through DownloadTest's helpers.
 */
package com.zalveno.music;

import static com.zalveno.music.DownloadTest.music;
import static com.zalveno.music.DownloadTest.song;
import static com.zalveno.music.DownloadTest.tasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import com.zalveno.host.AppHost;
import com.zalveno.music.DownloadService.DownloadTask;
import com.zalveno.services.ServicesStub;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadRulesTest extends AppTestBase {

	private String dialogText(int id) {
		return ((TextView) latestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void fileNamesAreSafeAndAnExistingFileGetsTheNextFreeNumber() throws Exception {
		launch("pl");
		// Slash, colon and question mark each become an underscore, giving "AC_DC - Back_
		// in_.mp3".
		activity.downloadSong(song("AC/DC", "Back: in?"), ServicesStub.fileUrl(1));
		waitFor(() -> tasks().size() == 1);
		assertEquals(music("AC_DC - Back_ in_.mp3").getPath(), tasks().get(0).getDestination());

		Files.write(music("A - B.mp3").toPath(), new byte[1]);
		Files.write(music("A - B (1).mp3").toPath(), new byte[1]);
		activity.downloadSong(song("A", "B"), ServicesStub.fileUrl(1));
		AppHost.idle();
		// Both "A - B.mp3" and "A - B (1).mp3" exist, so once the dialog is confirmed the task
		// takes "(2)".
		click(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(music("A - B (2).mp3").getPath(), tasks().get(1).getDestination());
	}

	@Test
	public void downloadsAndRetriesNeedAMountedMusicFolderWithTwentyMegabytesFree() throws Exception {
		launch("pl");
		DownloadTest.HeldServer server = new DownloadTest.HeldServer();
		activity.downloadSong(song("Nobody", "Lost"), server.url());
		waitFor(() -> server.held.size() == 1);
		server.release(true);
		waitFor(() -> tasks().get(0).getState() == DownloadTask.STATE_FAILED);

		// 5120 free blocks of 4096 bytes are 20 MB, which is not enough; one more block is.
		ShadowStatFs.registerStats(AppUtils.getMusicDirectory(), 10000, 5120, 5120);
		activity.downloadSong(song("Nina Vale", "Night Drive"), ServicesStub.fileUrl(2));
		AppHost.idle();
		// (10000 − 5120) / 10000 is 48.8% in use, shown as 48%, and 5120 × 4096 bytes are 20.0 MB.
		assertEquals("48% in use, 20.0 MB free", dialogText(R.id.lbl_usage));
		assertFalse(shadowOf(latestDialog()).isCancelable());
		// A retry under the same limit neither adds a task nor changes the failed state; with one
		// more free block it reaches the server again.
		activity.onRetryClick(tasks().get(0), 0);
		assertEquals(1, tasks().size());
		assertEquals(DownloadTask.STATE_FAILED, tasks().get(0).getState());
		ShadowStatFs.registerStats(AppUtils.getMusicDirectory(), 10000, 5121, 5121);
		activity.onRetryClick(tasks().get(0), 0);
		waitFor(() -> server.held.size() == 1);

		// Once storage is unmounted the download is refused with the inaccessible-storage message
		// and no task is added.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.downloadSong(song("Nina Vale", "Night Drive"), ServicesStub.fileUrl(2));
		AppHost.idle();
		assertEquals(activity.getString(R.string.inaccessible_storage_msg), dialogText(android.R.id.message));
		assertEquals(1, tasks().size());
	}

	@Test
	public void aConnectionThatCannotBeMadeFailsTheTask() throws Exception {
		launch("pl");
		// Port 1 on loopback refuses the connection, yet the second download still completes.
		activity.downloadSong(song("Nina Vale", "Night Drive"), "http://127.0.0.1:1/song.mp3");
		activity.downloadSong(song("Mira Sol", "Golden Hour"), ServicesStub.fileUrl(5));
		waitFor(() -> tasks().get(1).getState() == DownloadTask.STATE_COMPLETED);
		assertEquals(DownloadTask.STATE_FAILED, tasks().get(0).getState());
	}
}

/*
 * Robolectric tests of the download flow: from the preview dialog through DownloadService to the
 * Music folder, the downloads tab, the foreground notification and the saved task list. Most
 * transfers use stub files from ServicesStub. HeldServer never finishes an answer, which keeps a
 * task downloading until the test releases it, either with a reset that fails the task or with a
 * plain close. The static helpers, also used by DownloadRulesTest, read tasks through the
 * service's copyTasks and build songs and Music-folder paths.
 */
package com.zalveno.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.host.AppHost;
import com.zalveno.music.DownloadService.DownloadTask;
import com.zalveno.services.ServicesStub;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DownloadTest extends AppTestBase {

	/** Answers each request with the headers of a 100000-byte file and its first 1000 bytes, then holds. */
	static class HeldServer extends Thread {
		final ServerSocket socket;
		/**
		 * The server thread adds to this list while the test thread iterates and clears it, hence
		 * a CopyOnWriteArrayList.
		 */
		final List<Socket> held = new CopyOnWriteArrayList<Socket>();

		HeldServer() throws Exception {
			socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			setDaemon(true);
			start();
		}

		String url() {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/song.mp3";
		}

		public void run() {
			try {
				while (true) {
					Socket client = socket.accept();
					// One read takes in the request so the server can answer; its contents are
					// ignored.
					client.getInputStream().read(new byte[4096]);
					OutputStream output = client.getOutputStream();
					// Content-Length promises 100000 bytes but only 1000 follow, so the client
					// shows 1% and waits for the rest.
					output.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
					output.write(new byte[1000]);
					output.flush();
					held.add(client);
				}
			} catch (Exception e) {
			}
		}

		/** Ends the answers held so far: cut off (a broken connection) or closed early. */
		void release(boolean reset) throws Exception {
			for (Socket client : held) {
				if (reset)
					client.setSoLinger(true, 0);
				client.close();
			}
			// Clearing the list means a later release ends only connections accepted after this
			// one.
			held.clear();
		}
	}

	static DownloadService service() {
		return AppHost.service.get();
	}

	static List<DownloadTask> tasks() {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		service().copyTasks(tasks);
		return tasks;
	}

	static SongListItem song(String artist, String name) {
		// Songs are tagged "pleer_tag" with empty params, since the tests pass the download URL
		// separately.
		return new SongListItem(artist, name, "pleer_tag", new HashMap<String, String>());
	}

	static File music(String name) {
		return new File(AppUtils.getMusicDirectory(), name);
	}

	private AlertDialog preview(ListView list, int position) throws Exception {
		shadowOf(list).performItemClick(position);
		AppHost.idle();
		final AlertDialog dialog = (AlertDialog) latestDialog();
		// The caller clicks the positive button, so this waits until the dialog has enabled it.
		waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		return dialog;
	}

	private View row(final int position) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.lvw_downloads);
		// The row may not be laid out yet, so this waits until the list has a child at that
		// position.
		waitFor(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Selects the row, which shows its buttons, and presses one. */
	private void press(final int position, final int button) throws Exception {
		shadowOf((ListView) activity.findViewById(R.id.lvw_downloads)).performItemClick(position);
		// checkedPerformClick fails on a view that is not shown, so this waits for the selected
		// row to show the button.
		waitFor(() -> row(position).findViewById(button).isShown());
		click(row(position).findViewById(button));
		AppHost.idle();
	}

	private void confirm() {
		click(((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		AppHost.idle();
	}

	@Test
	public void downloadFromThePreviewLandsInTheMusicFolder() throws Exception {
		launch("pl");
		ListView list = search("rain");
		click(preview(list, 0).getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> tasks().size() == 1 && tasks().get(0).getState() == DownloadTask.STATE_COMPLETED);
		File file = music("Nina Vale - Summer Rain.mp3");
		assertArrayEquals(ServicesStub.file(1), Files.readAllBytes(file.toPath()));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to index the new file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(Uri.fromFile(file), broadcasts.get(broadcasts.size() - 1).getData());

		// The same song again asks first, and Yes downloads it under a numbered name.
		click(preview(list, 0).getButton(AlertDialog.BUTTON_POSITIVE));
		AppHost.idle();
		assertEquals(1, tasks().size());
		confirm();
		waitFor(() -> tasks().size() == 2 && tasks().get(1).getState() == DownloadTask.STATE_COMPLETED);
		// The numbered copy holds the same bytes as stub file 1.
		assertArrayEquals(ServicesStub.file(1), Files.readAllBytes(music("Nina Vale - Summer Rain (1).mp3").toPath()));
	}

	@Test
	public void theDownloadsTabShowsEachTaskAndItsButtonsAct() throws Exception {
		launch("pl");
		activity.downloadSong(song("Nina Vale", "Night Drive"), ServicesStub.fileUrl(2));
		HeldServer server = new HeldServer();
		activity.downloadSong(song("Nobody", "Lost"), server.url());
		waitFor(() -> server.held.size() == 1);
		server.release(true);
		// Task 0 finishes from the stub, while task 1 fails once HeldServer resets its connection.
		waitFor(() -> tasks().get(0).getState() == DownloadTask.STATE_COMPLETED && tasks().get(1).getState() == DownloadTask.STATE_FAILED);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		View done = row(0), failed = row(1);
		// A row shows its 1-based position, name, artist and status; a failed row draws its status
		// in the warning red.
		assertEquals("1 Night Drive Nina Vale Completed", text(done, R.id.lbl_position) + " " + text(done, R.id.lbl_name) + " "
				+ text(done, R.id.lbl_artist) + " " + text(done, R.id.lbl_status));
		assertEquals("2 Failed", text(failed, R.id.lbl_position) + " " + text(failed, R.id.lbl_status));
		assertEquals(activity.getResources().getColor(R.color.clr_warning_red), ((TextView) failed.findViewById(R.id.lbl_status)).getCurrentTextColor());
		assertEquals(View.GONE, done.findViewById(R.id.lin_song_buttons).getVisibility());

		press(0, R.id.btn_play);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/*", view.getType());
		assertEquals(Uri.fromFile(music("Nina Vale - Night Drive.mp3")), view.getData());

		press(1, R.id.btn_retry);
		// Retry sends the failed task back to HeldServer, where it stays downloading.
		waitFor(() -> tasks().get(1).getState() == DownloadTask.STATE_DOWNLOADING);

		// Deleting the completed task after confirmation removes both its entry and its file,
		// leaving Lost as the only task.
		press(0, R.id.btn_delete);
		confirm();
		assertEquals(1, tasks().size());
		assertEquals("Lost", tasks().get(0).getProperties().get("name"));
		assertFalse(music("Nina Vale - Night Drive.mp3").exists());
	}

	@Test
	public void aTransferShowsItsProgressAndCancelStopsItAndRemovesThePartialFile() throws Exception {
		launch("pl");
		HeldServer server = new HeldServer();
		activity.downloadSong(song("Nina Vale", "Night Drive"), server.url());
		// The notification text comes from the 1000 of 100000 bytes that HeldServer sends, which
		// is 1%, with no other task queued.
		waitFor(() -> shadowOf(service()).getLastForegroundNotification() != null);
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("Nina Vale - Night Drive", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("1%, 0 songs waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(music("Nina Vale - Night Drive.mp3").exists());

		// Delivering the notification's content intent to the activity selects the downloads tab,
		// index 1.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertEquals("Transferring 1%", text(row(0), R.id.lbl_status));

		// Cancel removes the task at once; the test then ends the held connection with a plain
		// close and waits for the partial file to be deleted.
		press(0, R.id.btn_cancel);
		confirm();
		assertEquals(0, tasks().size());
		server.release(false);
		waitFor(() -> !music("Nina Vale - Night Drive.mp3").exists());
		waitFor(() -> shadowOf(service()).getLastForegroundNotification() == null || shadowOf(service()).isForegroundStopped());
	}

	@Test
	public void tasksAreKeptAndTheServiceStopsOnceIdle() throws Exception {
		launch("pl");
		HeldServer server = new HeldServer();
		activity.downloadSong(song("Nina Vale", "Night Drive"), ServicesStub.fileUrl(2));
		activity.downloadSong(song("Mira Sol", "Golden Hour"), server.url());
		waitFor(() -> tasks().get(1).getState() == DownloadTask.STATE_DOWNLOADING);
		// Stopping the activity and unbinding leave the service running while a task is still
		// downloading.
		controller.pause().stop();
		AppHost.service.unbind();
		assertFalse(shadowOf(service()).isStoppedBySelf());

		server.release(true);
		// Once the held transfer fails nothing is left to run, and the service stops itself.
		waitFor(() -> shadowOf(service()).isStoppedBySelf());
		List<DownloadTask> kept = new ArrayList<DownloadTask>();
		// A new service instance reads the saved list back with both tasks, in order, and their
		// final states.
		Robolectric.buildService(DownloadService.class).create().get().copyTasks(kept);
		assertEquals(2, kept.size());
		assertEquals("Night Drive", kept.get(0).getProperties().get("name"));
		assertEquals(DownloadTask.STATE_COMPLETED, kept.get(0).getState());
		assertEquals(DownloadTask.STATE_FAILED, kept.get(1).getState());

		// A task that was still waiting when the process ended runs once the service is back.
		DownloadTask waiting = new DownloadTask(ServicesStub.fileUrl(3), music("Waiting.mp3").getPath(), new HashMap<String, String>());
		// Writing a waiting task straight to the store makes the next service start it on
		// creation, download stub file 3 and then stop.
		TaskStore.saveDownloads(RuntimeEnvironment.getApplication(), Collections.singletonList(waiting));
		final DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
		waitFor(() -> shadowOf(restarted).isStoppedBySelf());
		assertArrayEquals(ServicesStub.file(3), Files.readAllBytes(music("Waiting.mp3").toPath()));
	}
}

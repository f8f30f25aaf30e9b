// The app's host under Robolectric: starts the services stand-in, then does Android's part of
// starting the app (the bound download service, the device's storage figures, the media player's
// knowledge of the song files, the launcher intent) for the start and the tests.
package com.zalveno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalveno.music.DownloadService;
import com.zalveno.services.ServicesStub;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;

public class AppHost {

	public static ServiceController<DownloadService> service;

	/** Binds DownloadService, mounts the storage and launches the manifest's launcher activity. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		ServicesStub.start();
		for (int id = 1; ServicesStub.exists(id); id++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServicesStub.fileUrl(id)), new ShadowMediaPlayer.MediaInfo(185400, 100));
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DownloadService.class).create();
		Intent bind = new Intent(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(bind));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		ShadowStatFs.registerStats(music, (int) (music.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (music.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (music.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher).setup();
		idle();
		return controller;
	}

	/** Runs the main looper until nothing is due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

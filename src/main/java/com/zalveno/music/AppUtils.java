/*
 * Helpers shared by the app: a connectivity check, the public Music folder that downloads go to, a
 * file-name cleaner and the offline warning dialog built from string resources.
 */
package com.zalveno.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;

import com.zalveno.ddb.utils.MessageDialogFragment;

import java.io.File;

public class AppUtils {

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null check comes
		// before isConnected.
		return info != null && info.isConnected();
	}

	/**
	 * The public Music folder, created if missing; null when external storage is not mounted or
	 * the folder can't be made.
	 */
	public static File getMusicDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		if (!directory.isDirectory() && !directory.mkdirs())
			return null;
		return directory;
	}

	public static String sanitizeFileName(String name) {
		// Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket, pipe
		// or control character 0–31 becomes an underscore, so "AC/DC" turns into "AC_DC".
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	/**
	 * The offline warning.
	 */
	public static MessageDialogFragment createDialog(Context context, int requestCode, Bundle extras) {
		return MessageDialogFragment.newInstance(requestCode,
				context.getString(R.string.offline),
				context.getString(R.string.offline_msg),
				context.getString(R.string.ok),
				extras);
	}
}

/*
 * Saves and restores the download task list with Java serialization in a single file,
 * downloads.dat, in the app's files directory; each save replaces the whole file and each load
 * appends to the list the caller passes in.
 */
package com.zalveno.music;

import android.content.Context;

import com.zalveno.music.DownloadService.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download list in a file of the app's files dir.
 */
public class TaskStore {

	private static final String FILE_NAME = "downloads.dat";

	public static void saveDownloads(Context context, List<DownloadTask> tasks) throws IOException {
		ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)));
		try {
			// Writing a new ArrayList copy gives the stream a concrete serializable list whatever
			// List type the caller passed.
			output.writeObject(new ArrayList<DownloadTask>(tasks));
		} finally {
			output.close();
		}
	}

	@SuppressWarnings("unchecked")
	public static void loadDownloads(Context context, List<DownloadTask> tasks) throws IOException, ClassNotFoundException {
		File file = new File(context.getFilesDir(), FILE_NAME);
		// With no saved file yet, the caller's list is left as it was.
		if (!file.exists())
			return;
		ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
		try {
			tasks.addAll((List<DownloadTask>) input.readObject());
		} finally {
			input.close();
		}
	}
}

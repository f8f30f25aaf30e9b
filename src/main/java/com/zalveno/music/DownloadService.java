/*
 * Downloads files over HTTP one at a time on a single low-priority worker thread and tracks each
 * one as a DownloadTask in the shared tasks list. Callers add a task to that list and to the
 * worker's blocking queue. The worker streams the task to its destination file and asks the media
 * scanner to index finished files. It then posts back to the main-thread handler to save the list
 * through TaskStore and check whether the service can stop. A self-repeating one-second runnable
 * on the same handler holds a Wi-Fi lock and refreshes a progress notification while any task is
 * pending or downloading.
 */
package com.zalveno.music;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zalveno.ddb.utils.AppLog;
import com.zalveno.ddb.utils.ThrottledInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloadService extends ServiceBase
{
	/**
	 * Id of the progress notification; MainActivity switches to its downloads tab when a launching
	 * intent carries this value as its notification_id extra.
	 */
	public static final int DOWNLOAD_PROGRESS = (1 << 28) + 1;
	
	/**
	 * Serializable record of one download. Url, destination, properties, state and timestamp are
	 * persisted. The cancel flag and byte counts are transient, so after loading they start again
	 * as false and 0.
	 */
	public static class DownloadTask implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public static final int STATE_PENDING 		= 0;
		public static final int STATE_DOWNLOADING 	= 1;
		public static final int STATE_COMPLETED 	= 2;
		public static final int STATE_FAILED 		= 3;
		private String m_Url;
		private String m_Destination;
		private Map<String, String> m_Properties;
		/**
		 * Holds one of the STATE_ constants. processTask moves it from PENDING to DOWNLOADING and
		 * then to COMPLETED, the worker sets FAILED on errors, and resumeTask moves FAILED back to
		 * PENDING.
		 */
		private int m_State;
		private long m_TimeStamp;
		/**
		 * Set from the service's delete and cancel methods and polled by the copy loop in
		 * processTask after each chunk.
		 */
		private transient boolean m_IsCancelled;
		private transient int m_SizeInBytes;
		private transient int m_TransferredInBytes;
		/**
		 * Sentinel the worker compares by identity; queueing it makes the worker's run method
		 * return, so its null url is never opened.
		 */
		private static final DownloadTask END_THREAD_INSTANCE = new DownloadTask(null, null, null);
		
		public DownloadTask(String url, String destination, Map<String, String> properties)
		{
			m_Url = url;
			m_Destination = destination;
			m_Properties = properties;
			m_State = STATE_PENDING;
			m_TimeStamp = System.currentTimeMillis();
			m_IsCancelled = false;
			m_SizeInBytes = 0;
			m_TransferredInBytes = 0;
		}

		public String getUrl()
		{
			return m_Url;
		}
		
		public String getDestination()
		{
			return m_Destination;
		}
		
		public Map<String, String> getProperties()
		{
			return m_Properties;
		}
		
		public int getState()
		{
			return m_State;
		}
		
		/**
		 * Returns 0 when the size is unknown (0, or -1 when the server sent none); for example 512
		 * of 2048 bytes gives 25.0.
		 */
		public float getProgressPercentage()
		{
			if (m_SizeInBytes <= 0)
				return 0.0f;
			return ((float)m_TransferredInBytes / m_SizeInBytes) * 100.0f;
		}
		
		public long getTimeStamp()
		{
			return m_TimeStamp;
		}
		
		private void setState(int state)
		{
			m_State = state;
		}
		
		private void setTransferred(int transferredInBytes)
		{
			m_TransferredInBytes = transferredInBytes;
		}
		
		private void setSize(int sizeInBytes)
		{
			m_SizeInBytes = sizeInBytes;
		}
		
		private void setCancelled()
		{
			m_IsCancelled = true;
		}
		
		private boolean isCancelled()
		{
			return m_IsCancelled;
		}
	}
	
	/**
	 * Thrown by processTask for a response code outside 2xx; the worker catches it like an I/O
	 * error and marks the task FAILED.
	 */
	private class HttpStatusException extends Exception
	{
		private int statusCode;
		
		public HttpStatusException(int statusCode, String message)
		{
			super(message);
			this.statusCode = statusCode;
		}
	}
	
	/**
	 * Sole consumer of its own unbounded queue, so downloads run strictly in the order they were
	 * queued, one at a time.
	 */
	private class DownloadThread extends Thread
	{
		private BlockingQueue<DownloadTask> queue;
		private Handler handler;
		
		public DownloadThread(Handler handler)
		{
			this.handler = handler;
			queue = new LinkedBlockingQueue<DownloadTask>();
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void enqueue(DownloadTask item)
		{
			queue.add(item);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					while (true)
					{
						// Blocks until a task is queued; an interrupt while waiting lands in the
						// outer catch, which loops back to wait again.
						final DownloadTask task = queue.take();
						if (task == DownloadTask.END_THREAD_INSTANCE)
						{
							AppLog.logInfo(DownloadThread.class, "END_THREAD_INSTANCE fetched!");
							break;
						}

						// A malformed URL, an I/O failure or a non-2xx status each leave the task
						// FAILED, so resumeTask can queue it again later.
						try
						{
							processTask(task);
						}
						catch (MalformedURLException e)
						{
							e.printStackTrace();
							task.setState(DownloadTask.STATE_FAILED);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							task.setState(DownloadTask.STATE_FAILED);
						}
						catch (HttpStatusException e)
						{
							e.printStackTrace();
							task.setState(DownloadTask.STATE_FAILED);
						}
						
						// A cancelled task keeps STATE_DOWNLOADING and is not scanned, but cancel
						// and delete have already removed it from tasks, so it no longer counts as
						// active.
						if (task.getState() == DownloadTask.STATE_COMPLETED)
						{
							try
							{
								Uri uri = Uri.fromFile(new File(task.getDestination()));
								Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								scanIntent.setData(uri);
								// Any exception from building or sending the scan broadcast is
								// swallowed, so the task stays COMPLETED even if indexing cannot
								// be requested.
								sendBroadcast(scanIntent);
							}
							catch (Exception e)
							{
								
							}
						}

						// Saving and the idle check run on the handler's thread, the same one that
						// runs updateRunnable, rather than on the worker.
						handler.post(new Runnable() {
							@Override
							public void run() {
								try
								{
									TaskStore.saveDownloads(DownloadService.this, tasks);
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								stopIfIdle();
							}						
						});
					}
				}
				catch (InterruptedException e)
				{
					// an interrupt does not end the thread, it keeps waiting for tasks
					e.printStackTrace();
					continue;
				}
				// Reached only after the sentinel breaks the inner loop.
				AppLog.logInfo(DownloadThread.class, "Thread Exiting");
				return;
			}
		}
	}
	
	/**
	 * Every tracked task in insertion order, including completed and failed ones; MainActivity
	 * receives the same objects through copyTasks.
	 */
	private List<DownloadTask> tasks;
	private Handler handler;
	private WifiManager.WifiLock wifiLock;
	private DownloadThread thread;
	/**
	 * Reschedules itself every 1000 ms until stopIfIdle removes it; it holds the Wi-Fi lock and
	 * shows progress only while a task is pending or downloading.
	 */
	private Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run() {
			if (!hasActiveTasks())
			{
				releaseWifiLock();
				cancelNotification(DOWNLOAD_PROGRESS);
			}
			else
			{
				acquireWifiLock();
				updateNotification();
			}
			handler.postDelayed(this, 1000);
		}		
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		tasks = new LinkedList<DownloadTask>();
		// A load failure is only printed, so the service still starts with whatever tasks were
		// read before the error.
		try {
			TaskStore.loadDownloads(this, tasks);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		wifiLock = null;
		handler = new Handler();
		// Posted once here; every later run is scheduled by the runnable itself.
		handler.post(updateRunnable);
		thread = new DownloadThread(handler);
		thread.start();
		// Tasks saved as PENDING or DOWNLOADING are queued again. An interrupted download restarts
		// from byte 0 because FileOutputStream truncates the destination.
		for (DownloadTask task : tasks)
			if (task.getState() == DownloadTask.STATE_PENDING || task.getState() == DownloadTask.STATE_DOWNLOADING)
				thread.enqueue(task);
	}
	
	private void acquireWifiLock() {
		// The lock is created once, with the app name as its tag, and reused; the isHeld check
		// keeps the per-second calls from acquiring it repeatedly.
		if (wifiLock == null)
			wifiLock = ((WifiManager)getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string.app_name));
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
			AppLog.logInfo(DownloadService.class, "WiFi lock acquired");
		}
	}
	
	private void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			AppLog.logInfo(DownloadService.class, "WiFi lock released");
		}
	}
	
	public void addTask(String url, String destination, Map<String, String> properties)
	{
		DownloadTask task = new DownloadTask(url, destination, properties);
		// Added to the list before it is queued, so the worker's save after this task includes it.
		tasks.add(task);
		thread.enqueue(task);
	}
	
	public void resumeTask(DownloadTask task)
	{
		// Only FAILED tasks are requeued; a pending, running or completed task is ignored, so one
		// task is not queued twice.
		if (task.getState() == DownloadTask.STATE_FAILED)
		{
			task.setState(DownloadTask.STATE_PENDING);
			thread.enqueue(task);
		}
	}
	
	/**
	 * The file is deleted whatever the task's state; a running transfer is cancelled.
	 */
	public void deleteTask(DownloadTask task)
	{
		task.setCancelled();
		tasks.remove(task);
		new File(task.getDestination()).delete();
		try {
			TaskStore.saveDownloads(DownloadService.this, tasks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike deleteTask, this neither saves the list nor deletes the file itself; the worker
	 * deletes the partial file when its copy loop sees the flag.
	 */
	public void cancelTask(DownloadTask task) {
		task.setCancelled();
		tasks.remove(task);
	}
	
	public void copyTasks(List<DownloadTask> copy)
	{
		// Adds the same task objects, so the caller sees later state and progress changes.
		copy.addAll(tasks);
	}
	
	@SuppressWarnings("deprecation")
	private void processTask(DownloadTask task) throws MalformedURLException, IOException, HttpStatusException
	{
		// A task cancelled while still queued is skipped without any network request, and its
		// state stays PENDING.
		if (task.m_IsCancelled) return;
		AppLog.logInfo(DownloadService.class, "processTask: " + task.getUrl());
		task.setState(DownloadTask.STATE_DOWNLOADING);
		
		URL url = new URL(task.getUrl());
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// Both the connect and each individual read give up after 20 seconds with an IOException,
		// which marks the task FAILED.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		connection.setRequestMethod("GET");
		connection.addRequestProperty("Cache-Control", "no-transform");
		connection.addRequestProperty("Connection", "close");
		int responseCode = connection.getResponseCode();
		// Integer division keeps the 2xx range: 206 / 100 is 2 and passes, while 304 / 100 is 3
		// and fails.
		if (responseCode / 100 != 2)
			throw new HttpStatusException(responseCode, "Unexpected status code, expected 2xx for success!");

		// getContentLength() returns -1 when the server sends no length; the progress percentage
		// then stays at zero.
		task.setSize(connection.getContentLength());
		task.setTransferred(0);
		ThrottledInputStream input = new ThrottledInputStream(connection.getInputStream(), 1048576L);
		OutputStream output = new FileOutputStream(task.getDestination());
		byte[] buffer = new byte[8192];
		int read = 0;
		int offset = 0;
		try
		{
			// Stops at end of stream, when read returns -1, or once the cancel flag is set. offset
			// is the running byte total; after three full 8192-byte reads it is 24576.
			while (((read = input.read(buffer)) >= 0) && !task.isCancelled())
			{
				offset += read;
				output.write(buffer, 0, read);
				task.setTransferred(offset);
			}
		}
		finally
		{
			// Runs even when a read or write throws, so both streams are closed and the connection
			// released before the worker marks the task FAILED.
			input.close();
			output.close();
			connection.disconnect();
		}
		// On cancel the partial file is deleted and the state is left as DOWNLOADING.
		if (task.isCancelled())
			new File(task.getDestination()).delete();
		else
			task.setState(DownloadTask.STATE_COMPLETED);			
	}
	
	/**
	 * True as soon as one task is PENDING or DOWNLOADING; an empty list gives false.
	 */
	private boolean hasActiveTasks()
	{
		boolean hasActiveTasks = false;
		for (int i = 0; i < tasks.size(); i ++)
		{
			int state = tasks.get(i).getState();
			if (state == DownloadTask.STATE_PENDING || state == DownloadTask.STATE_DOWNLOADING)
			{
				hasActiveTasks = true;
				break;
			}
		}
		return hasActiveTasks;
	}
	
	/**
	 * With several tasks downloading, the last one in the list supplies the title and percentage.
	 * When tasks are only pending, the notification is left unchanged.
	 */
	private void updateNotification()
	{
		float percentage = 0.0f;
		int pending = 0;
		boolean anyDownloading = false;
		String title = "";
		for (int i = 0; i < tasks.size(); i ++)
		{
			DownloadTask task = tasks.get(i);
			int state = task.getState();
			if (state == DownloadTask.STATE_DOWNLOADING)
			{
				percentage = task.getProgressPercentage();
				String artist = task.getProperties().get("artist");
				String name = task.getProperties().get("name");
				// Null or empty values become "", so artist "A" with no name gives "A - ", and no
				// artist gives the name alone.
				if (artist == null || artist.length() == 0) artist = "";
				if (name == null || name.length() == 0) name = "";
				if (artist.length() != 0)
					name = artist + " - " + name;
				title = name;
				anyDownloading = true;
			}
			else if (state == DownloadTask.STATE_PENDING)
			 ++ pending;
		}
		if (anyDownloading)
		{
			// The percentage is truncated to an int, and pending picks the plural form and fills
			// the second format argument.
			showNotification(DOWNLOAD_PROGRESS, R.drawable.ic_launcher, title, getResources()
					.getQuantityString(R.plurals.fmt_notification_status, pending, (int)percentage, pending));
		}
	}
	
	@Override
	protected void stopIfIdle()
	{
		// The service stops only when no client is bound and no task is pending or
		// downloading.
		if (getClientCount() == 0 && !hasActiveTasks())
		{
			// the end of thread instance forces the thread to exit
			// without this, the thread will continue to wait for more tasks
			// to be submitted for download.
			thread.enqueue(DownloadTask.END_THREAD_INSTANCE);
			cancelNotification(DownloadService.DOWNLOAD_PROGRESS);
			releaseWifiLock();
			// Without this the runnable would keep rescheduling itself every second after
			// stopSelf.
			handler.removeCallbacks(updateRunnable);
			stopSelf();
		}
	}
}

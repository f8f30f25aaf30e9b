/*
 * Supplies shared plumbing for bound services: a local binder that hands clients the service
 * object directly, a count of bound clients, and one ongoing notification that makes the service
 * run in the foreground. Subclasses call showNotification and cancelNotification around their work
 * and implement stopIfIdle. onUnbind calls stopIfIdle after every unbind, so the subclass can
 * check getClientCount and decide whether to stop. onStartCommand returns START_STICKY, so the
 * system recreates the service after killing it.
 */
package com.zalveno.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zalveno.ddb.utils.AppLog;

/*
 * Base implementation for music services.
 * Provides funtionality for:
 *  - showing persistent notifications
 *  - keeping the instance alive
 *  - counting and managing binding clients
 */
public abstract class ServiceBase extends Service {
	/**
	 * Every client receives this same binder and, through getService, the same service instance.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Raised in onBind and onRebind and lowered in onUnbind, so it tracks the clients currently
	 * bound.
	 */
	private int clientCount = 0;
	/**
	 * Non-null means startForeground has already run, and showNotification then only updates the
	 * notification.
	 */
	private Notification notification = null;
	
	// Displays persistent notification 
	// and transforms this service into a foreground service
	protected void showNotification(int notificationId, int icon, CharSequence title, CharSequence text) {
		// Create intent for restoring this activity
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("notification_id", notificationId);
		// Using notificationId as the request code together with FLAG_UPDATE_CURRENT makes
		// repeated calls reuse one PendingIntent and replace its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(icon)
			.setOngoing(true)
			.setWhen(0L)
			.setContentIntent(pendingIntent);
		if (notification == null) {
			notification = builder.build();
			// The first call promotes the service to the foreground. Later calls post under the
			// same id, which replaces the visible notification.
			startForeground(notificationId, notification);	// Turn this service into a foreground service
		}
		else {
			notification = builder.build();
			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.notify(notificationId, notification);
		}
	}
	
	protected void cancelNotification(int notificationId) {
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(notificationId);
		// stopForeground(true) also removes the notification. Resetting the field makes the next
		// showNotification go through startForeground again.
		stopForeground(true);
		notification = null;
	}
	
	protected abstract void stopIfIdle();
	
	// Inner class for local binding
	public class LocalBinder extends Binder {
		public ServiceBase getService() {
			return ServiceBase.this;
		}
	}
	
	@Override
	public void onCreate() {
		AppLog.logInfo(ServiceBase.class, "onCreate");
	}
	
	@Override
	public void onDestroy() {
		AppLog.logInfo(ServiceBase.class, "onDestroy");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebug(ServiceBase.class, "onStartCommand");
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		clientCount++;
		AppLog.logInfo(ServiceBase.class, "onBind - m_ClientCount: " + clientCount);
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		clientCount++;
		AppLog.logInfo(ServiceBase.class, "onRebind - m_ClientCount: " + clientCount);
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		clientCount--;
		AppLog.logInfo(ServiceBase.class, "onUnbind - m_ClientCount: " + clientCount);
		stopIfIdle();
		// Returning true asks the system to call onRebind for clients that bind again, which is
		// why onRebind also increments the count.
		return true;
	}
	
	protected int getClientCount() {
		return clientCount;
	}
}

package com.zalveno.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalveno.ddb.utils.AppLog;

public class DownloadServiceConnector {
	
	private DownloadService service;
	private boolean bound = false;
	/**
	 * True from bind to unbind, whether or not the service is connected at the moment.
	 */
	private boolean bindRequested = false;
    private ServiceBoundListener listener = null;
	
	public interface ServiceBoundListener {
		public void onServiceBound(DownloadService service);
	}
	
	public DownloadService getService() {
		if (!bound)
			throw new IllegalStateException("Can't get Service, not bound yet!");
		
		return service;
	}
	
	public boolean isBound() {
		return bound;
	}
	
	public void bind(Context ctx, ServiceBoundListener listener) {
		this.listener = listener;
		ctx.startService(new Intent(ctx, DownloadService.class));
		ctx.bindService(new Intent(ctx, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
		bindRequested = true;
	}
	
	public void unbind(Context ctx) {
		if (bindRequested) {
			ctx.unbindService(connection);
			bindRequested = false;
			bound = false;
			service = null;
		}
	}
	
	private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = (DownloadService) ((ServiceBase.LocalBinder) binder).getService();
            bound = true;
            AppLog.logDebug(DownloadServiceConnector.class, "onServiceConnected");
            listener.onServiceBound(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            bound = false;
            AppLog.logDebug(DownloadServiceConnector.class, "onServiceDisconnected");
        }
    };

}

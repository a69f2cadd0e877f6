/*
 * Stand-in for the expansion-file downloader library, which no registry serves: carries the
 * service's reports to the screen through a Messenger, and starts and binds the service.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;
	static final String EXTRA_PENDING_INTENT = "EPI";
	private static final int MSG_STATE = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_CONNECTED = 3;

	static void send(Messenger to, int what, int arg1, Object obj) {
		try {
			to.send(Message.obtain(null, what, arg1, 0, obj));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The screen calls this only when its own check found a file missing, so the service is
	 * started, with the intent that its notification sends when tapped.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		// Starts the service on every call and always answers DOWNLOAD_REQUIRED. The library's
		// method differs: it first checks its download records and the files, and it answers
		// NO_DOWNLOAD_REQUIRED without starting the service when they are complete.
		context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case MSG_STATE:
							client.onDownloadStateChanged(msg.arg1);
							break;
						case MSG_PROGRESS:
							client.onDownloadProgress((DownloadProgressInfo) msg.obj);
							break;
						case MSG_CONNECTED:
							client.onServiceConnected((Messenger) msg.obj);
							break;
					}
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			@Override
			public Messenger getMessenger() {
				return mMessenger;
			}

			@Override
			public void connect(Context c) {
				c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				c.unbindService(mConnection);
			}
		};
	}

	public static IDownloaderClient CreateProxy(final Messenger msg) {
		return new IDownloaderClient() {
			@Override
			public void onServiceConnected(Messenger m) {
				send(msg, MSG_CONNECTED, 0, m);
			}

			@Override
			public void onDownloadStateChanged(int newState) {
				send(msg, MSG_STATE, newState, null);
			}

			@Override
			public void onDownloadProgress(DownloadProgressInfo progress) {
				send(msg, MSG_PROGRESS, 0, progress);
			}
		};
	}
}

/*
 * Stand-in for the expansion-file downloader library's download service, which no registry
 * serves. It takes the screen's requests through its Messenger, reports its state to the screen
 * and in a notification, and asks Google Play's licensing (LicenseServer) where the expansion file
 * is. The download itself, which follows a granted licence, is not written.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public abstract class DownloaderService extends Service implements IDownloaderService
{
	private static final String CHANNEL = "downloader";
	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags;
	private IDownloaderClient mClient;
	private PendingIntent mNotificationClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_PAUSE:
					requestPauseDownload();
					break;
				case DownloaderServiceMarshaller.MSG_CONTINUE:
					requestContinueDownload();
					break;
				case DownloaderServiceMarshaller.MSG_FLAGS:
					setDownloadFlags(msg.arg1);
					break;
				case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
					onClientUpdated((Messenger) msg.obj);
					break;
			}
		}
	});

	/** The game's public key, which Google Play's licensing is asked with. */
	public abstract String getPublicKey();

	public int getDownloadFlags() {
		return mFlags;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		requestContinueDownload();
		return START_NOT_STICKY;
	}

	@Override
	public void requestContinueDownload() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		if (LicenseServer.getExpansionFileUrl(getPackageName(), getPublicKey()) == null) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	@Override
	public void requestPauseDownload() {
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	@Override
	public void setDownloadFlags(int flags) {
		mFlags = flags;
	}

	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		mClient.onDownloadStateChanged(mState);
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null) {
			mClient.onDownloadStateChanged(state);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(Helpers.getDownloaderStringResourceIDFromState(state)))
				.setContentIntent(mNotificationClient).build());
	}
}

/*
 * Stand-in for the expansion-file downloader library, which no registry serves: carries the
 * screen's requests to the download service through its Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller
{
	static final int MSG_PAUSE = 1;
	static final int MSG_CONTINUE = 2;
	static final int MSG_FLAGS = 3;
	static final int MSG_CLIENT_UPDATED = 4;

	public static IDownloaderService CreateProxy(final Messenger msg) {
		return new IDownloaderService() {
			@Override
			public void requestPauseDownload() {
				DownloaderClientMarshaller.send(msg, MSG_PAUSE, 0, null);
			}

			@Override
			public void requestContinueDownload() {
				DownloaderClientMarshaller.send(msg, MSG_CONTINUE, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				DownloaderClientMarshaller.send(msg, MSG_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				DownloaderClientMarshaller.send(msg, MSG_CLIENT_UPDATED, 0, clientMessenger);
			}
		};
	}
}

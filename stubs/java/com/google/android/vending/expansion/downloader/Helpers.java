/*
 * Stand-in for the expansion-file downloader library, which no registry serves: file names and
 * checks of the expansion files, and the words that the download screen shows.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Helpers
{
	// Indexed by IDownloaderClient's STATE_ values, which start at 1.
	private static final int[] STATE_SENTENCES = {
		R.string.state_idle,
		R.string.state_fetching_url,
		R.string.state_connecting,
		R.string.state_downloading,
		R.string.state_completed,
		R.string.state_failed_canceled,
		R.string.state_failed,
		R.string.state_failed_fetching_url,
		R.string.state_failed_unlicensed,
		R.string.state_paused_need_cellular_permission,
		R.string.state_paused_wifi_disabled_need_cellular_permission,
		R.string.state_paused_by_request,
		R.string.state_paused_roaming,
		R.string.state_paused_sdcard_unavailable,
	};

	/** "main.VERSION.PACKAGE.obb" or "patch.VERSION.PACKAGE.obb". */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The file's full path in the app's OBB folder. */
	public static String generateSaveFileName(Context c, String fileName) {
		return new File(c.getObbDir(), fileName).getPath();
	}

	/** True only when the file is there with exactly fileSize bytes. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.length() == fileSize && file.isFile()) {
			return true;
		}
		if (deleteFileOnMismatch) {
			file.delete();
		}
		return false;
	}

	/** For example, 3723000 ms gives "1:02:03". */
	public static String getTimeRemaining(long durationInMilliseconds) {
		long seconds = durationInMilliseconds / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** For example, 1572864 and 3145728 bytes give "1.50MB / 3.00MB". */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		return STATE_SENTENCES[state - 1];
	}
}

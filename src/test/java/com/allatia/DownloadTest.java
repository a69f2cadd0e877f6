package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The expansion file is missing, so the screen starts the download. Past the licence's refusal,
 * the test reports to the screen as the service would after a granted licence.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private GooglePlayDownloader screen;
	/**
	 * Not the service but a proxy to the screen's stub: calls on it post the same messages that
	 * the service's reports would.
	 */
	private IDownloaderClient service;

	@Before
	public void startWithTheFileMissing() {
		// Version 1 and size 5 make the screen expect main.1.com.allatia.obb of exactly 5 bytes;
		// no such file is written here, so the download starts.
		screen = Launch.start(Launch.meta(1, 5, GooglePlayDownloaderTest.encode("game.licensekey=PUBLICKEY")));
		// Read by field name, so renaming the screen's mDownloaderClientStub breaks every test in
		// this class.
		IStub stub = ReflectionHelpers.getField(screen, "mDownloaderClientStub");
		service = DownloaderClientMarshaller.CreateProxy(stub.getMessenger());
	}

	private String text(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String sentence(int state) {
		return app.getString(Helpers.getDownloaderStringResourceIDFromState(state));
	}

	@Test
	public void startsTheLicensedDownload() {
		assertEquals(GoogleDownloaderService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification comes from the service's setState and carries the PendingIntent that
		// the screen handed over when starting it, so tapping it reopens the screen.
		Intent reopen = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		assertEquals(GooglePlayDownloader.class.getName(), reopen.getComponent().getClassName());
		assertEquals("PUBLICKEY", GoogleDownloaderService.my_key);
		assertEquals(sentence(IDownloaderClient.STATE_FAILED_UNLICENSED), text(R.id.downloader_statusText));
		assertEquals("Resume", text(R.id.downloader_pauseButton));
	}

	@Test
	public void showsTheProgress() {
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// 1572864 / 3145728 gives 50%, and dividing each by 1048576 gives 1.50MB and 3.00MB;
		// 3723000 ms is 3723 s, or 1 h 2 min 3 s.
		progress.mOverallTotal = 3145728;
		progress.mOverallProgress = 1572864;
		progress.mTimeRemaining = 3723000;
		progress.mCurrentSpeed = 512.5f;
		service.onDownloadProgress(progress);
		assertEquals("50%", text(R.id.downloader_progressAsPercentage));
		assertEquals("1.50MB / 3.00MB", text(R.id.downloader_progressAsFraction));
		assertEquals("512.5 kbps", text(R.id.downloader_progressAverageSpeed));
		assertEquals("1:02:03", text(R.id.downloader_progressTimeRemaining));
		ProgressBar bar = screen.findViewById(R.id.downloader_progressBar);
		// The bar counts in units of 256 bytes: 3145728 / 256 = 12288 and 1572864 / 256 = 6144.
		assertEquals(12288, bar.getMax());
		assertEquals(6144, bar.getProgress());

		// A zero total must still show 0% rather than fail on the division.
		progress.mOverallTotal = 0;
		service.onDownloadProgress(progress);
		assertEquals("0%", text(R.id.downloader_progressAsPercentage));
	}

	@Test
	public void pausesAndResumes() {
		service.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals("Pause", text(R.id.downloader_pauseButton));
		// While downloading, the button sends a pause request, and the service's PAUSED_BY_REQUEST
		// report turns the button to Resume.
		screen.findViewById(R.id.downloader_pauseButton).performClick();
		assertEquals(sentence(IDownloaderClient.STATE_PAUSED_BY_REQUEST), text(R.id.downloader_statusText));
		assertEquals("Resume", text(R.id.downloader_pauseButton));
		// Resume asks to continue, and the licence is refused again.
		screen.findViewById(R.id.downloader_pauseButton).performClick();
		assertEquals(sentence(IDownloaderClient.STATE_FAILED_UNLICENSED), text(R.id.downloader_statusText));
	}

	@Test
	public void asksBeforeDownloadingOverCellular() {
		service.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		text(R.id.downloader_statusText);
		View prompt = screen.findViewById(R.id.downloader_approveCellular);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		// Approving cellular hides the prompt, sets FLAGS_DOWNLOAD_OVER_CELLULAR on the service
		// and resumes.
		screen.findViewById(R.id.downloader_resumeOverCellular).performClick();
		assertEquals(View.GONE, prompt.getVisibility());
		assertEquals(sentence(IDownloaderClient.STATE_FAILED_UNLICENSED), text(R.id.downloader_statusText));
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, Launch.service.get().getDownloadFlags());
		screen.findViewById(R.id.downloader_wifiSettingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void validatesTheCompletedDownload() throws Exception {
		File obb = new File(Launch.obbDir(), "main.1.com.allatia.obb");
		// Four bytes against the expected five fails validation.
		Files.write(obb.toPath(), new byte[4]);
		service.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(app.getString(R.string.downloader_text_validation_failed), text(R.id.downloader_statusText));
		// Counted first, so the click below must add exactly one start of the download service.
		int count = shadowOf(app).getAllStartedServices().size();
		screen.findViewById(R.id.downloader_pauseButton).performClick();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		assertEquals(count + 1, started.size());
		assertEquals(GoogleDownloaderService.class.getName(), started.get(count).getComponent().getClassName());

		// Five bytes match, so validation completes and the same button now starts the game.
		Files.write(obb.toPath(), new byte[5]);
		service.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertEquals(app.getString(R.string.downloader_text_validation_complete), text(R.id.downloader_statusText));
		screen.findViewById(R.id.downloader_pauseButton).performClick();
		assertEquals(JNexusInterface.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void answersDownloaderStatusUntilValidationCompletes() throws Exception {
		// The extension name is matched regardless of case; before validation the status is
		// NOTREADY, and a name that isn't answered gives NOTPROCESSED.
		assertEquals("NOTREADY", screen.CallExtension(null, "Downloader_Status", ""));
		assertEquals("NOTREADY", screen.CallExtension(null, "DOWNLOADER_STATUS", ""));
		assertEquals("NOTPROCESSED", screen.CallExtension(null, "Downloader_Pause", ""));
		Files.write(new File(Launch.obbDir(), "main.1.com.allatia.obb").toPath(), new byte[5]);
		service.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		text(R.id.downloader_statusText);
		// After validation completes, the same status call gives NOTPROCESSED.
		assertEquals("NOTPROCESSED", screen.CallExtension(null, "downloader_status", ""));
	}
}

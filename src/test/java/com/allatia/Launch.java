package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts GooglePlayDownloader on Robolectric's phone and prints what the screen shows:
 * mvn -q test -Dtest=Launch [-Dexpansion.main.version=V -Dexpansion.main.size=N]
 * [-Dcom.allatia.config=CODED] [-Dobb=PATH]. The tests start the screen through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	static ServiceController<GoogleDownloaderService> service;

	@Test
	public void launch() throws Exception {
		Bundle meta = meta(Integer.getInteger("expansion.main.version"), Integer.getInteger("expansion.main.size"), System.getProperty("com.allatia.config"));
		if (System.getProperty("obb") != null) {
			File obb = new File(System.getProperty("obb"));
			Files.copy(obb.toPath(), new File(obbDir(), obb.getName()).toPath());
		}
		GooglePlayDownloader screen = start(meta);
		Intent game = shadowOf(screen).getNextStartedActivity();
		System.out.println("status: " + ((TextView) screen.findViewById(R.id.downloader_statusText)).getText());
		System.out.println("button: " + ((TextView) screen.findViewById(R.id.downloader_pauseButton)).getText());
		System.out.println("dashboard visible: " + (screen.findViewById(R.id.downloader_downloaderDashboard).getVisibility() == View.VISIBLE));
		System.out.println("cellular prompt visible: " + (screen.findViewById(R.id.downloader_approveCellular).getVisibility() == View.VISIBLE));
		System.out.println("started: " + (game == null ? "nothing" : game.getComponent().getClassName()));
	}

	/** The app's OBB folder, on the phone's shared storage. */
	static File obbDir() {
		if (RuntimeEnvironment.getApplication().getObbDir() == null) {
			ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
		}
		return RuntimeEnvironment.getApplication().getObbDir();
	}

	/** The meta-data that a game's manifest gives; a null is left out. */
	static Bundle meta(Integer version, Integer size, String config) {
		Bundle meta = new Bundle();
		if (version != null) {
			meta.putInt("expansion.main.version", version);
		}
		if (size != null) {
			meta.putInt("expansion.main.size", size);
		}
		meta.putString("com.allatia.config", config);
		return meta;
	}

	/**
	 * Does the phone's part: puts the game's meta-data on the installed package, starts the screen,
	 * and runs and binds the download service that the screen starts, as Android would. The
	 * validation task runs in place, so its result is shown before the service's answer.
	 */
	static GooglePlayDownloader start(Bundle meta) {
		Application app = RuntimeEnvironment.getApplication();
		obbDir();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(GoogleDownloaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GoogleDownloaderService.class), service.get().onBind(null));
		ActivityController<GooglePlayDownloader> screen = Robolectric.buildActivity(GooglePlayDownloader.class).create();
		Intent download = shadowOf(app).peekNextStartedService();
		if (download != null) {
			service.withIntent(download).startCommand(0, 1);
		}
		screen.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}
}

/*
 * Checks the launches that skip the download and go straight to the game, and the reading of the
 * coded config from the package's meta-data.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayDownloaderTest
{
	/** The coding that DechipherScript undoes: Base64, then letters shifted by 13. */
	static String encode(String plain) {
		StringBuilder coded = new StringBuilder();
		for (char ch : Base64.getEncoder().encodeToString(plain.getBytes()).toCharArray()) {
			// ch & 31 is a letter's place in the alphabet in either case ('A', 65, gives 1).
			// Places 1 to 13 move forward 13 and the rest move back 13, so 'A' becomes 'N' and 'N'
			// becomes 'A'. Digits, '+', '/' and '=' pass unchanged.
			coded.append(Character.isLetter(ch) ? (char) ((ch & 31) <= 13 ? ch + 13 : ch - 13) : ch);
		}
		return coded.toString();
	}

	private static void assertGameStarted(GooglePlayDownloader screen) {
		assertEquals(JNexusInterface.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Exactly one activity, the game, is started.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void startsTheGameWhenTheFileIsInPlace() throws Exception {
		File obb = new File(Launch.obbDir(), "main.1.com.allatia.obb");
		Files.write(obb.toPath(), new byte[5]);
		GooglePlayDownloader screen = Launch.start(Launch.meta(1, 5, null));
		assertGameStarted(screen);
		assertEquals(obb.getPath(), screen.getSharedPreferences("shared_settings", 0).getString("obb_path_main", null));
	}

	@Test
	public void startsTheGameWithoutMetaData() {
		assertGameStarted(Launch.start(null));
	}

	@Test
	public void readsTheCodedConfig() {
		// A trailing ';' is dropped from a value, and a missing key or a missing config gives an
		// empty string.
		GooglePlayDownloader screen = Launch.start(Launch.meta(null, null, encode("game.licensekey=KEY;\ngame.name=Allatia")));
		assertEquals("KEY", screen.ReadConfig("game.licensekey"));
		assertEquals("Allatia", screen.ReadConfig("game.name"));
		assertEquals("", screen.ReadConfig("game.absent"));
		assertEquals("", Launch.start(null).ReadConfig("game.licensekey"));
	}
}

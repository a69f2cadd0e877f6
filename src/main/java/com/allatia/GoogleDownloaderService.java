package com.allatia;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the game's expansion file. GooglePlayDownloader sets my_key from the config's
 * game.licensekey before it starts the download.
 */
public class GoogleDownloaderService extends DownloaderService
{
	public static String my_key;

	@Override
	public String getPublicKey() {
		return my_key;
	}
}

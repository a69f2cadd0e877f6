/*
 * Stand-in for Google Play's licensing server, which is not rebuilt here: it refuses every
 * request, whatever the key, so it never tells where an expansion file is.
 */
package com.google.android.vending.expansion.downloader;

final class LicenseServer
{
	/** The expansion file's location for a licensed copy, or null when the licence is refused. */
	static String getExpansionFileUrl(String packageName, String publicKey) {
		return null;
	}
}

/*
 * Stand-in for the expansion-file downloader library, which no registry serves: how far a
 * download has come.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
	/** Milliseconds. */
	public long mTimeRemaining;
	/** kB/s. */
	public float mCurrentSpeed;
}

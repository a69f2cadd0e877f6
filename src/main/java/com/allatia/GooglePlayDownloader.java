/*
 * Keeps the game from starting until its expansion (OBB) files are on the device, then hands off
 * to the game activity. On create it decodes config from manifest meta-data, gives the license key
 * to the download service, builds the expected main and patch files from meta-data and stores
 * their paths in shared preferences. It then either starts the Play expansion download service or
 * validates files already present. Service callbacks update the status text, progress bar and a
 * single shared button, whose click listener each phase replaces. Validation runs on an AsyncTask
 * and, on success, launches the game either at once (straightLaunch) or after the user taps Play.
 */
package com.allatia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Hashtable;

public class GooglePlayDownloader extends Activity implements IDownloaderClient
{

	private static final float SMOOTHING_FACTOR = 0.005f;
	final String TAG = "Downloader";
	/**
	 * Static so the nested task and listeners can log; output goes to standard out with a fixed
	 * prefix.
	 */
	public static void PrintDebug(String log_msg) {
		System.out.println("GooglePlayDownloader: "+log_msg);
	}
	/**
	 * True only when the files were already present in onCreate; the validation task then launches
	 * the game without asking and clears the flag, so later validations show a Play button
	 * instead.
	 */
	boolean straightLaunch=false;
	/**
	 * Set in onCreate so anonymous task and listener code can pass this activity as a Context.
	 */
	private GooglePlayDownloader m_me;

	private ProgressBar mPB;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;
	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private View mDashboard;
	private View mCellMessage;

	/**
	 * Filled by InitializeConfig; stays null if reading or decoding fails, and ReadConfig then
	 * returns an empty string for every key.
	 */
	private Hashtable configs;

	StorageManager storage;
	WifiManager.WifiLock wLock;

	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;
	
	
	/**
	 * Returns the stored value as a string, or an empty string when the key is absent (get returns
	 * null and toString throws) or configs is null; the failure is logged, never thrown.
	 */
	public String ReadConfig(String key)
	{
		String value = "";
		try {
			value = configs.get(key).toString();
		} catch (Exception e) {
			PrintDebug(e.getMessage());
			PrintDebug("ReadConfig('"+key+"') = ''");
			value = "";
		}
		return value;
	}
	/**
	 * Meta-data "com.allatia.config" holds encoded "key=value" pairs split by ';'. For example,
	 * "a=1;b=2" gives {a=1, b=2}. If the entry is missing or cannot be decoded, configs stays
	 * null.
	 */
	private void InitializeConfig()
	{
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data Bundle or entry makes this or the decode below throw, which the
			// outer catch logs, leaving configs null.
			String configString = ((String)ai.metaData.get("com.allatia.config"));
			PrintDebug("CodedConfig = '"+configString+"'");
			configString = DechipherScript(configString);
			PrintDebug("DecodedConfig = '"+configString+"'");

			String[] lines = configString.split(";");

			configs = new Hashtable();
			for (String l : lines) {
				try {
					// Line breaks are stripped so a pair split across lines still parses, e.g.
					// "\na=1" becomes "a=1".
					l = l.replace("\n", "").replace("\r", "");
					// A piece without '=' makes keypair[1] throw and is skipped silently; with
					// more than one '=' only the text before the second is kept, e.g. "k=a=b"
					// stores k -> a. A repeated key keeps its last value.
					String[] keypair = l.split("=");
					PrintDebug("Key: "+keypair[0]+" value: "+keypair[1]);
					configs.put(keypair[0], keypair[1]);
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			PrintDebug(e.getMessage());
			PrintDebug("Config) = ''");
		}
	}

	/**
	 * Undoes two encoding steps: each ASCII letter is rotated 13 places within its own case ('a'
	 * to 'n', 'N' to 'A'), other characters pass unchanged, then the text is Base64-decoded and
	 * built into a string with the platform default charset. Bad Base64 makes decode throw
	 * IllegalArgumentException, which InitializeConfig catches.
	 */
	private String DechipherScript(String coded) {
		StringBuilder output = new StringBuilder ();

		for (int i=0; i < coded.length(); i++) 
		{
			char ch = coded.charAt(i);
			if( ch >= 'a' && ch <= 'm' ) {
				ch += 13;
			} else if( ch >= 'n' && ch <= 'z' ) {
				ch -= 13;
			} else if( ch >= 'A' && ch <= 'M' ) {
				ch += 13;
			} else if( ch >= 'N' && ch <= 'Z' ) {         
				ch -= 13;         
			}
			output.append(ch);
		}

		byte[] decoded = Base64.decode(output.toString(), Base64.DEFAULT);
		String decodedString = new String(decoded);
		return decodedString;
	}
	
	/**
	 * Only a real change rewrites the status text with the library's string for that state. mState
	 * is also assigned directly on completion and retry, bypassing this text update.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}
	
	/**
	 * Mirrors what the pause button shows; click handlers read it to choose pause or resume and
	 * then flip it.
	 */
	private boolean mStatePaused;
	private int mState;
	final String resume_text = "Resume";
	final String pause_text = "Pause";

	/**
	 * Sets the flag the pause/resume handler reads next, so text and behaviour stay in step.
	 */
	private void setButtonPausedState(boolean paused) {
		PrintDebug("setButtonPausedState("+(paused?"true":"false")+")");
		mStatePaused = paused;
		String s = paused ? resume_text : pause_text;
		mPauseButton.setText(s);
	}

	/**
	 * One expected expansion file: main or patch, its version code and its exact size in bytes.
	 * Version 0 means no such file is expected, and every check treats it as present.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * Built in onCreate as {main, patch}; MountOBBs reads indexes 0 and 1 directly.
	 */
	private XAPKFile[] xAPKS;
	
	/**
	 * Runs on the calling thread and checks each expected file by its library-derived name and
	 * exact size. Example: main version 5, size 1000, missing gives false; a patch with version 0
	 * is skipped because the condition needs version > 0.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf
					.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false) && xf.mFileVersion > 0) {
				PrintDebug(fileName+" not delivered.");
				return false;
			}
		}
		PrintDebug("Expansion files are delivered OK.");
		return true;
	}
	
	/* Look up a resource id by its name and type
	*/
	private int getResByName(String name,String type)
	{
	// getIdentifier returns 0 for an unknown name, so callers receive 0 rather than an exception;
	// the catch only logs.
	int id = 0;
	try {
		id = getResources().getIdentifier(name, type, getPackageName());
	} catch (Exception e) {
		PrintDebug(e.getMessage());
	}
	return id;
	}

	/**
	 * volatile because the cancel button sets it on the UI thread while doInBackground polls it on
	 * a worker thread; onDestroy also sets it so a running check returns early.
	 */
	private volatile boolean mCancelValidation;

	/**
	 * Checks that the expansion files exist with the expected sizes, then
	 * either launches the game or offers to play or retry the download.
	 */
	void validateXAPKZipFiles() {
		PrintDebug("Validating files");
		// Started from onCreate on the fast path, from every onStart and on download completion,
		// so it can run more than once per launch; each run reassigns the shared button's
		// listener.
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				mDashboard.setVisibility(View.VISIBLE);
				mCellMessage.setVisibility(View.GONE);
				mStatusText.setText(getResByName("downloader_text_verifying_download","string"));
				// Reset here so a cancel from an earlier run does not end this one at once.
				mCancelValidation = false;
				// While validating, the shared button acts as Cancel.
				mPauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PrintDebug("Onclick Cancel Validation");
						mCancelValidation = true;
					}
				});
				mPauseButton.setText(getResByName("downloader_text_button_cancel_verify","string"));
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Stops at the first expected file that is missing or the wrong size; cancellation
				// is checked only between files, not inside a size check.
				for (XAPKFile xf : xAPKS) {
					if (mCancelValidation) {
						return false;
					}
					String fileName = Helpers.getExpansionAPKFileName(m_me, xf.mIsMain, xf.mFileVersion);
					PrintDebug("fileName is "+fileName);
					PrintDebug("xf.mIsMain is "+xf.mIsMain);
					PrintDebug("xf.mFileVersion is "+xf.mFileVersion);
					PrintDebug("xf.mFileSize is "+xf.mFileSize);
					boolean file_exists = Helpers.doesFileExist(m_me, fileName, xf.mFileSize, false);
					if (!file_exists && xf.mFileVersion > 0) {
						return false;
					}
					Helpers.generateSaveFileName(m_me, fileName);
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					PrintDebug("onPostExecute("+result+")");
					// Set directly, bypassing setState; from here CallExtension stops answering
					// NOTREADY.
					mState = IDownloaderClient.STATE_COMPLETED;
					// On the fast path, where files were already present at onCreate, the game
					// starts once without asking.
					if(straightLaunch)
					{
						straightLaunch = false;
						LaunchTheGame();
						return;
					}
					
					PrintDebug("downloader_text_validation_complete");
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);
					mStatusText.setText(getResByName("downloader_text_validation_complete","string"));
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PrintDebug("Onclick Launch Ze Game");
							LaunchTheGame();
						}
					});
					// Hides only the progress area; the status text and the button, now Play, stay
					// visible.
					View v = findViewById(getResByName("downloader_DashboardProgress","id"));
					v.setVisibility(View.GONE);
					mPauseButton.setText(getResByName("downloader_text_play","string"));
				} else {
					PrintDebug("downloader_text_validation_failed");
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);
					mStatusText.setText(getResByName("downloader_text_validation_failed","string"));
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PrintDebug("Onclick Cancel Validation");
							// Retry resets to idle and asks the library again whether a download
							// is needed, then rebuilds the layout if one started so the
							// pause/resume handler replaces this one.
							mState = IDownloaderClient.STATE_IDLE;
							int startResult = 0;
							try {
								Intent launchIntent = getIntent();
								Intent intentToLaunchThisActivityFromNotification = new Intent(m_me, m_me.getClass());
								// NEW_TASK with CLEAR_TOP brings back an existing instance of this
								// activity; action and categories are copied so the notification
								// reopens it like the original launch.
								intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
								if (launchIntent.getCategories() != null) {
									for (String category : launchIntent.getCategories()) {
										intentToLaunchThisActivityFromNotification.addCategory(category);
									}
								}
								// FLAG_UPDATE_CURRENT reuses the pending intent for request code 0
								// and refreshes its extras.
								PendingIntent pendingIntent = PendingIntent.getActivity(m_me, 0, intentToLaunchThisActivityFromNotification,PendingIntent.FLAG_UPDATE_CURRENT);
								startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_me, pendingIntent,GoogleDownloaderService.class);
								PrintDebug("Google Downloader startResult: "+startResult);
								if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) LoadUI();
							} catch (PackageManager.NameNotFoundException e) {
								PrintDebug("Cannot find own package! MAYDAY!");
								e.printStackTrace();
							}
						}
					});
					mPauseButton.setText("Retry");
				}
				super.onPostExecute(result);
			}

		};
		
		validationTask.execute(new Object());
		
	}
	
	/**
	 * finish removes this screen, so Back from the game does not return to the downloader.
	 */
	private void LaunchTheGame()
	{
		PrintDebug("LaunchTheGame");
		Intent i = new Intent(this, JNexusInterface.class);
		startActivity(i);
		finish();
	}

	
	/**
	 * For an expected file, records the path where the library saves it under key obb_path_main or
	 * obb_path_patch in "shared_settings"; the file need not exist yet. Version 0 writes nothing,
	 * leaving any earlier value. commit writes synchronously.
	 */
	private void MountOBB(XAPKFile file) {
		if (file.mFileVersion > 0) {
			String filename = Helpers.getExpansionAPKFileName(this, file.mIsMain, file.mFileVersion);
			System.out.println("obb filename: "+filename);
			SharedPreferences prefs = getSharedPreferences("shared_settings", MODE_PRIVATE);
			String obbString = Helpers.generateSaveFileName(this, filename);
			System.out.println("obb path: "+obbString);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("obb_path_"+(file.mIsMain ? "main" : "patch"), obbString);
			editor.commit();
		}
	}
	
	/**
	 * Depends on xAPKS holding main at index 0 and patch at index 1.
	 */
	private void MountOBBs() {
		MountOBB(xAPKS[0]);
		MountOBB(xAPKS[1]);
	}
	
	/**
	 * Inflates the layout afresh and rebinds every view field; called from onCreate and again when
	 * a download starts. Each call restores the pause/resume handler on the shared button.
	 */
	private void LoadUI() {
		PrintDebug("LoadUI()");
		setContentView(getResByName("downloader_main","layout"));

		mPB = findViewById(getResByName("downloader_progressBar","id"));
		mStatusText = findViewById(getResByName("downloader_statusText","id"));
		mProgressFraction = findViewById(getResByName("downloader_progressAsFraction","id"));
		mProgressPercent = findViewById(getResByName("downloader_progressAsPercentage","id"));
		mAverageSpeed = findViewById(getResByName("downloader_progressAverageSpeed","id"));
		mTimeRemaining = findViewById(getResByName("downloader_progressTimeRemaining","id"));
		mDashboard = findViewById(getResByName("downloader_downloaderDashboard","id"));
		mCellMessage = findViewById(getResByName("downloader_approveCellular","id"));
		mPauseButton = findViewById(getResByName("downloader_pauseButton","id"));
		mWiFiSettingsButton = findViewById(getResByName("downloader_wifiSettingsButton","id"));

		mPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PrintDebug("Onclick Cancel");
				// Asks the service for the opposite of the current state, then flips the flag; the
				// flag flips even if the service has not connected yet.
				if (mStatePaused) {
					if(mRemoteService!=null)
					{
						mRemoteService.requestContinueDownload();
						PrintDebug("Onclick Cancel - Resume");
					}
				} else {
					if(mRemoteService!=null)
					{
						mRemoteService.requestPauseDownload();
						PrintDebug("Onclick Cancel - Pause");
					}
				}
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrintDebug("mWiFiSettingsButton.onclick");
				// Opens the system Wi-Fi settings so the user can join a network and let a paused
				// download continue.
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = findViewById(getResByName("downloader_resumeOverCellular","id"));
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				PrintDebug("resumeOnCell.onclick");
				// Allows the rest of the download over mobile data and resumes it; needs
				// onServiceConnected to have set mRemoteService first.
				mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		PrintDebug("onCreate()");
		m_me = this;
		
		// The key reaches the download service through a static field, so it is set here before
		// the service is started further down.
		InitializeConfig();
		String my_key = ReadConfig("game.licensekey");
		GoogleDownloaderService.my_key = my_key;
		
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Held from here until onDestroy, keeping Wi-Fi on while this screen exists.
		wLock = wm.createWifiLock("10tons_downloader");
		wLock.acquire();

		ApplicationInfo ai = null;
		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Bundle aBundle = ai.metaData;
		
		int main_version = 0;
		int patch_version = 0;
		long main_size = 0;
		long patch_size = 0;
		
		// Missing entries leave 0, meaning "not expected". Size is read with getInt, so it cannot
		// exceed Integer.MAX_VALUE. Patch version and size are not read, so the patch stays at
		// version 0 and is never required.
		try {main_version = aBundle.getInt("expansion.main.version");} catch (Exception e) {}
		try {main_size = aBundle.getInt("expansion.main.size");} catch (Exception e) {}
		
		xAPKS = new XAPKFile[] { new XAPKFile(true, main_version, main_size), new XAPKFile(false, patch_version, patch_size) };
		
		// Paths are stored before any download, since they depend only on name and version, not on
		// the file being present.
		MountOBBs();
		
		// Created once here; onStart connects it and onStop disconnects it, so service callbacks
		// arrive only while the activity is started.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
		
		LoadUI();
		
		// Slow path: some expected file is missing or the wrong size, so the download service is
		// asked to fetch it.
		if(!expansionFilesDelivered())
		{
			//no files delivered, so need to download
			straightLaunch = false;
			int startResult = 0;
			try {
				Intent launchIntent = getIntent();
				Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification,PendingIntent.FLAG_UPDATE_CURRENT);
				startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,GoogleDownloaderService.class);
				PrintDebug("Google Downloader startResult: "+startResult);
				// A started service gets a freshly inflated layout; if the library reports nothing
				// to download, the layout stays and the validation run from onStart decides the
				// result.
				if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) LoadUI();
			} catch (PackageManager.NameNotFoundException e) {
				PrintDebug("Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		}
		else
		{
			// Fast path: validate, then launch without waiting for a tap.
			straightLaunch = true;
			validateXAPKZipFiles();
		}
		
	}

	@Override
	public void onStart() 
	{
		PrintDebug("GooglePlayDownloader onStart()");
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}	
		super.onStart();
		// Runs on every start, including return from Wi-Fi settings or the notification, so what
		// is shown reflects the files on disk.
		validateXAPKZipFiles();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		if (mDownloaderClientStub != null) {
			PrintDebug("onStop()");
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releases the lock taken in onCreate; mCancelValidation makes a still-running validation
		// return early.
		wLock.release();
		PrintDebug("GooglePlayDownloader onDestroy()");
		mCancelValidation = true;
		super.onDestroy();
	}

	/**
	 * Answers "NOTREADY" for command "Downloader_Status" (any letter case) until mState equals
	 * STATE_COMPLETED; every other call, including that command once complete, gets
	 * "NOTPROCESSED". myArgs and options are ignored.
	 */
	public String CallExtension(Object myArgs, String command, String options) {
		if(command.compareToIgnoreCase("Downloader_Status")==0 && mState!=IDownloaderClient.STATE_COMPLETED)
		{
			return "NOTREADY";
		}
		return "NOTPROCESSED";
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		PrintDebug("onServiceConnected("+m+")");
		// Wraps the service messenger in a proxy and registers this client's messenger so the
		// service sends its state and progress callbacks here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		
		// Maps each service state to dashboard, cell-message and progress-bar choices plus the
		// button's paused state. Cases without break fall through: CONNECTING takes FETCHING_URL's
		// settings, every FAILED state ends paused with the dashboard hidden, both
		// cellular-permission states show the cell message, and ROAMING joins SDCARD_UNAVAILABLE.
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				PrintDebug("onDownloadStateChanged(STATE_IDLE)");
				paused = false;
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
				PrintDebug("onDownloadStateChanged(STATE_CONNECTING)");
			case IDownloaderClient.STATE_FETCHING_URL:
				PrintDebug("onDownloadStateChanged(STATE_FETCHING_URL)");
				showDashboard = true;
				paused = false;
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				PrintDebug("onDownloadStateChanged(STATE_DOWNLOADING)");
				paused = false;
				showDashboard = true;
				indeterminate = false;
				// Reinstalls the pause/resume handler, since a validation run may have replaced it
				// with Cancel, Play or Retry.
				mPauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PrintDebug("Onclick Cancel");
						if (mStatePaused) {
							if(mRemoteService!=null)
							{
								mRemoteService.requestContinueDownload();
								PrintDebug("Onclick Cancel - Resume");
							}
						} else {
							if(mRemoteService!=null)
							{
								mRemoteService.requestPauseDownload();
								PrintDebug("Onclick Cancel - Pause");
							}
						}
						setButtonPausedState(!mStatePaused);
					}
				});
				break;
			case IDownloaderClient.STATE_COMPLETED:
				PrintDebug("onDownloadStateChanged(STATE_COMPLETED)");
				showDashboard = false;
				paused = false;
				indeterminate = false;
				// Cleared so the validation started below shows Play instead of launching straight
				// away.
				straightLaunch = false;
				//hide dashboard progress
				View v = findViewById(getResByName("downloader_DashboardProgress","id"));
				v.setVisibility(View.GONE);
				validateXAPKZipFiles();
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				PrintDebug("onDownloadStateChanged(STATE_FAILED_CANCELED)");
			case IDownloaderClient.STATE_FAILED:
				PrintDebug("onDownloadStateChanged(STATE_FAILED)");
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				PrintDebug("onDownloadStateChanged(STATE_FAILED_FETCHING_URL)");
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				PrintDebug("onDownloadStateChanged(STATE_FAILED_UNLICENSED)");
				paused = true;
				showDashboard = false;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				PrintDebug("onDownloadStateChanged(STATE_PAUSED_NEED_CELLULAR_PERMISSION)");
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				PrintDebug("onDownloadStateChanged(STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION)");
				showDashboard = false;
				paused = true;
				indeterminate = false;
				showCellMessage = true;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				PrintDebug("onDownloadStateChanged(STATE_PAUSED_BY_REQUEST)");
				paused = true;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				PrintDebug("onDownloadStateChanged(STATE_PAUSED_ROAMING)");
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				PrintDebug("onDownloadStateChanged(STATE_PAUSED_SDCARD_UNAVAILABLE)");
				paused = true;
				indeterminate = false;
				break;
			default:
				PrintDebug("onDownloadStateChanged(unknown)");
				// An unknown state shows the dashboard with a spinning bar and the button set to
				// Resume.
				paused = true;
				indeterminate = true;
				showDashboard = true;
		}
		
		// Visibility is changed only when it differs, avoiding needless layout passes.
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			mDashboard.setVisibility(newDashboardVisibility);
		}
		
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility) {
			mCellMessage.setVisibility(cellMessageVisibility);
		}
		
		mPB.setIndeterminate(indeterminate);
		// paused true sets the button to Resume, false to Pause.
		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Speed is shown with one decimal in the default locale, e.g. 123.456 shows as "123.5
		// kbps".
		mAverageSpeed.setText(String.format("%.1f",progress.mCurrentSpeed) + " kbps");
		mTimeRemaining.setText(Helpers.getTimeRemaining(progress.mTimeRemaining));

		// Byte counts are shifted right by 8 (divided by 256) so totals up to about 512 GiB fit
		// the bar's int range; e.g. a total of 1,048,576 bytes gives max 4096.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// the total is still unknown right after the download starts
		long percent = progress.mOverallTotal > 0 ? progress.mOverallProgress * 100 / progress.mOverallTotal : 0;
		// Computed in long arithmetic, e.g. 250 of 1000 bytes gives "25%".
		mProgressPercent.setText(Long.toString(percent) + "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString (progress.mOverallProgress,	progress.mOverallTotal));
	}

}

/*
 * Answers whether caching may go ahead, using two checks: a writable cache folder, and a connected
 * active network as reported by the ConnectivityManager of the context that init() stored.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the cache may download and keep files now: downloads need a connected network, kept
 * files a usable cache folder.
 */
public final class NetworkPolicy
{
	private static volatile Context context;

	private NetworkPolicy()
	{
	}

	static void init(Context appContext)
	{
		// Keeps the application context, so a screen passed in here is not held after it ends.
		context = appContext.getApplicationContext();
	}

	/** Saved files may be checked and kept. */
	public static boolean canAccessFiles()
	{
		final File folder = new File(AudioCacheMap.EMPTY.getCacheDirectory());
		// An empty path fails at once; otherwise the folder is created if missing and must also be
		// writable.
		return folder.getPath().length() > 0 && (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
	}

	/** Items left queued may be started. */
	public static boolean canDownload()
	{
		return isAllowed();
	}

	/** Caching is allowed. */
	public static boolean isAllowed()
	{
		final Context appContext = context;
		// Before init() there is no context, so this check and canDownload() both answer false.
		if (appContext == null) {
			return false;
		}
		final NetworkInfo network = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}

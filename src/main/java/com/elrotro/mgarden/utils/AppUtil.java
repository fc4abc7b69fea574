/*
 * Reads the app's manifest meta-data: the Umeng key and channel and the WeChat app id. From these
 * it derives two checks: whether the channel differs from the store channel, and whether the
 * shared course code is present in external storage.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class AppUtil
{
	/** The app store whose own channel installs updates itself. */
	private static final String STORE_CHANNEL = "huawei";

	private static String readMetaData(Context context, String key)
	{
		try
		{
			// Any failure yields null, including a null metaData bundle when the manifest has
			// none; an absent key also gives null.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (Exception e)
		{
			return null;
		}
	}

	public static String readChannel(Context context)
	{
		return readMetaData(context, "UMENG_CHANNEL");
	}

	public static String readAppKey(Context context)
	{
		return readMetaData(context, "UMENG_APPKEY");
	}

	public static String getWxAppId(Context context)
	{
		return readMetaData(context, "WX_APP_ID");
	}

	public static boolean isNormalChannel(Context context)
	{
		// The match ignores case. A null channel counts as normal, because equalsIgnoreCase(null)
		// is false.
		return !STORE_CHANNEL.equalsIgnoreCase(readChannel(context));
	}

	/** Ready once the shared course code, which every course but mypet and exam loads, is downloaded. */
	public static boolean isReady(Context context)
	{
		File files = context.getExternalFilesDir("");
		return files != null && new File(files, "classes" + File.separator + "common" + File.separator + "common.dex").isFile();
	}
}

/*
 * Wraps the default SharedPreferences with one call per read or write. Writes use apply, which
 * updates the in-memory copy at once and saves to disk later, so a get right after a put already
 * sees the new value. UserInfo and AndroidLauncher.onLogout share the uid and token keys kept
 * here.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's default SharedPreferences. */
public class PrefsUtil
{
	public static String getString(Context context, String key, String defValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}
}

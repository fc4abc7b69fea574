/*
 * Gives the install one random UUID, kept in its own preferences file and reused from then on. It
 * reads through MGardenApplication.instance, so the Application must exist first. Clearing app
 * data leads to a new id.
 */
package com.elrotro.mgarden.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elrotro.mgarden.MGardenApplication;

import java.util.UUID;

public class DeviceUtil
{
	/** This install's id, made the first time it is asked for. */
	public static String getUuid()
	{
		SharedPreferences prefs = MGardenApplication.instance.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
		String uuid = prefs.getString("device_id", "");
		if (TextUtils.isEmpty(uuid))
		{
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", uuid).apply();
		}
		return uuid;
	}
}

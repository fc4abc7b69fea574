/*
 * Holds a uid and token pair that never changes after construction. get rebuilds it from the
 * default preferences on every call, treating an empty or missing uid as logged out, and the token
 * falls back to an empty string. It reads through MGardenApplication.instance, so it needs the
 * Application created first.
 */
package com.elrotro.mgarden.utils.netutils;

import android.text.TextUtils;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.PrefsUtil;

public class UserInfo
{
	private String uid;
	private String token;

	public UserInfo(String uid, String token)
	{
		this.uid = uid;
		this.token = token;
	}

	public String getUid()
	{
		return uid;
	}

	public String getToken()
	{
		return token;
	}

	/** The user that AndroidPlatform.saveUserInfo saved, or null when none is. */
	public static UserInfo get()
	{
		String uid = PrefsUtil.getString(MGardenApplication.instance, "SP_UID_KEY", "");
		if (TextUtils.isEmpty(uid))
		{
			return null;
		}
		return new UserInfo(uid, PrefsUtil.getString(MGardenApplication.instance, "SP_TOKEN_KEY", ""));
	}
}

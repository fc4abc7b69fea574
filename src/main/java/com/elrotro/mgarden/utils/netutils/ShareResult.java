/*
 * Public fields let fastjson fill the object by field name, as PlatformTest does, and let callers
 * change them; the getters only read back. Absent JSON keys leave null or 0.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.List;

/** What the game asks to share; parsed from the server's JSON. */
public class ShareResult
{
	public int shareType;
	public String shareUrl;
	public String title;
	public String content;
	public List<String> imgs;

	public int getShareType()
	{
		return shareType;
	}

	public String getShareUrl()
	{
		return shareUrl;
	}

	public String getTitle()
	{
		return title;
	}

	public String getContent()
	{
		return content;
	}

	public List<String> getImgs()
	{
		return imgs;
	}
}

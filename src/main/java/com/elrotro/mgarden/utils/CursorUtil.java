/*
 * Closes a cursor only when it is non-null and still open; close makes the same call.
 */
package com.elrotro.mgarden.utils;

import android.database.Cursor;

public class CursorUtil
{
	public static void closeCursor(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
	}

	public static void close(Cursor cursor)
	{
		closeCursor(cursor);
	}
}

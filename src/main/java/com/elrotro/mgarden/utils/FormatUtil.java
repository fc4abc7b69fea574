/*
 * Divides a byte count by 1024 up to GB and prints one decimal. For example, 5447680 bytes becomes
 * 5320 KB, then 5.2MB. Locale.US keeps the decimal point a dot.
 */
package com.elrotro.mgarden.utils;

import java.util.Locale;

public class FormatUtil
{
	private static final String[] UNITS = {"B", "KB", "MB", "GB"};

	public static String formatSize(long bytes)
	{
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1)
		{
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", size, UNITS[unit]);
	}
}

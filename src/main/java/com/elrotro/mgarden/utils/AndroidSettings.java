/*
 * Android's PlatformSettings; declares nothing beyond the interface, which is empty itself.
 */
package com.elrotro.mgarden.utils;

import com.elrotro.mgarden.utils.settings.PlatformSettings;

public class AndroidSettings implements PlatformSettings
{
}

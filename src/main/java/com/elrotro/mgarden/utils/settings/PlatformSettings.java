package com.elrotro.mgarden.utils.settings;

/** The game's settings, as the platform keeps them. */
public interface PlatformSettings
{
}

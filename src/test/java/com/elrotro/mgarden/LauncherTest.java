package com.elrotro.mgarden;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.elrotro.mgarden.utils.AndroidPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsLibGdxAndCreatesItsPlatform() {
        GdxNativesLoader.disableNativesLoading = true;
        AndroidLauncher launcher = Robolectric.setupActivity(AndroidLauncher.class);
        assertSame(launcher, Gdx.app);
        assertTrue(launcher.platform instanceof AndroidPlatform);
    }
}

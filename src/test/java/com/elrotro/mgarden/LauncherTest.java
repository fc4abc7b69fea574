/*
 * Builds the launcher under Robolectric and checks its start-up. openLauncher switches off libGDX
 * native loading before setupActivity runs onCreate through resume; PlatformTest reuses it. The
 * test checks that initialize made the launcher Gdx.app and that onCreate created an
 * AndroidPlatform.
 */
package com.elrotro.mgarden;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.elrotro.mgarden.utils.AndroidPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Opens the launcher as Android does; libGDX's natives can't load on the host. */
    public static AndroidLauncher openLauncher() {
        GdxNativesLoader.disableNativesLoading = true;
        return Robolectric.setupActivity(AndroidLauncher.class);
    }

    @Test
    public void launcherStartsLibGdxAndCreatesItsPlatform() {
        AndroidLauncher launcher = openLauncher();
        assertSame(launcher, Gdx.app);
        assertTrue(launcher.platform instanceof AndroidPlatform);
    }
}

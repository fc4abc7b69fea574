/*
 * Under Robolectric, this swaps libGDX's GL 2.0 check on AndroidGraphics for one that always
 * reports support, so tests can start libGDX on an activity without native EGL.
 */
package com.elrotro.mgarden;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * libGDX's AndroidGraphics.checkGL20() calls EGLContext.getEGL(); javax.* is never loaded by
 * Robolectric's sandbox, so the real native EGLImpl runs and throws UnsatisfiedLinkError.
 * Registered in robolectric.properties (shadows=..., instrumentedPackages=com.badlogic.gdx.backends.android).
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}

/*
 * Starts the app under Robolectric with SoLoader in test mode.
 */
package com.elrotro.mgarden;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this instead of MGardenApplication (its "Test" + application class convention):
 * SoLoader can't find native libraries on the host, so it goes into test mode first.
 */
public class TestMGardenApplication extends MGardenApplication {
    @Override
    public void onCreate() {
        // Must run before super.onCreate(), so the app's own startup already sees test mode.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

// Stand-in for a downloaded course, for tests only: GameActivity's DexClassLoader asks its parent first,
// so this class on the test class path is the course it loads. Like a course, it starts libGDX on the
// activity; it records the calls that GameActivity forwards. `unloadable` makes it fail as a missing course does.
package com.elrotro.market;

import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AndroidLauncher {
    public static AndroidLauncher last;
    public static boolean unloadable;
    public final AndroidApplication activity;
    public final List<String> calls = new ArrayList<>();

    public AndroidLauncher(AndroidApplication activity) {
        if (unloadable) throw new IllegalStateException("course not downloaded");
        this.activity = activity;
        activity.initialize(new ApplicationAdapter() {
        }, new AndroidApplicationConfiguration());
        last = this;
    }

    public void onResume() {
        calls.add("onResume");
    }

    public void onPause() {
        calls.add("onPause");
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }

    public void onBackPressed() {
        calls.add("onBackPressed");
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        calls.add("dispatchTouchEvent");
        return true;
    }

    public void finish() {
        calls.add("finish");
    }
}

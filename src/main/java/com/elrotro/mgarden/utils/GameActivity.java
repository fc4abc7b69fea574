/*
 * Hosts a game whose launcher class is loaded at run time from a dex file picked by class id, and
 * forwards the lifecycle, back key, touches and finish to it by reflection. Start parameters come
 * from the intent or, after recreation, from the saved bundle. Foreground time is added up across
 * resume/pause and reported on finish. Pause, resume and video requests are relayed through
 * broadcasts. A crash handler marks the current class and chapter complete through a content
 * provider before passing the crash on. Finishing ends the whole process.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.widget.VideoPlayer;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class GameActivity extends AndroidApplication {
    /**
     * Bound to the looper of the thread that first initializes this class; the share observer and
     * the delayed permission request both run through it.
     */
    static Handler mainHandler = new Handler(Looper.myLooper());
    /**
     * -1 means no chapter. Otherwise the chapter id is "ch" + (pyLevel + 1), so pyLevel 0 maps to
     * "ch1".
     */
    int pyLevel = -1;
    Runnable onSuccess, onFail;
    /**
     * Only the last path segment is compared, case-insensitively; any segment other than ok or
     * fail is ignored.
     */
    ContentObserver shareObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.getLastPathSegment().equalsIgnoreCase("ok")) {
                if (onSuccess != null) onSuccess.run();
            } else if (uri.getLastPathSegment().equalsIgnoreCase("fail")) {
                if (onFail != null) onFail.run();
            }
        }
    };
    private String classId;
    private String uid;
    private String classPath;
    private Object launcher;
    /**
     * Posted 8 s after onCreate when the permission is missing, and removed in onDestroy.
     */
    final Runnable requestAudioPermission = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.requestPermissions(GameActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 274);
        }
    };
    /**
     * Looked up on the loaded launcher class in onCreate; they stay null if loading fails, which
     * invokeMethod tolerates.
     */
    private Method resumeMethod, pauseMethod, destroyMethod, backPressedMethod, touchMethod, finishMethod;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. A missing videoType extra counts as 0, and values other than 0 and 1 are
     * ignored.
     */
    BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.elrotro.song.huawei.video".equalsIgnoreCase(intent.getAction())) {
                int videoType = intent.getIntExtra("videoType", 0);
                if (videoType == 0) {
                    // VideoPlayer is created on the UI thread because onReceive is not guaranteed
                    // to run there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new VideoPlayer(GameActivity.this).play(Uri.parse("content://com.elrotro.song.huawei.provider/assets/videos/five_minutes_attention.mp4"));
                        }
                    });
                } else if (1 == videoType) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new VideoPlayer(GameActivity.this).play(Uri.parse("content://com.elrotro.song.huawei.provider/assets/videos/time_out.mp4"));
                        }
                    });
                }
            }
        }
    };
    private long resumeTime;
    /**
     * Sum of foreground milliseconds across every resume/pause pair.
     */
    private long totalTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notifyForDescendants is true, so changes on child URIs such as .../share/ok reach the
        // observer.
        getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.song.huawei.provider/share"), true, shareObserver);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Hides the bars again whenever the system shows them.
                hideSystemUi(getWindow());
            }
        });
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        // Captured before it is replaced, so the new handler can pass the crash on.
        final Thread.UncaughtExceptionHandler defExHandler = Thread.getDefaultUncaughtExceptionHandler();
        // On a crash, mark the class (and chapter) as completed, report the error, then hand over to the previous handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Cursor c = null;
                try {
                    // Progress is written only when both ids are known.
                    if (!TextUtils.isEmpty(classId) && !TextUtils.isEmpty(uid)) {
                        ContentResolver cr = getContentResolver();
                        c = cr.query(Uri.parse("content://com.elrotro.song.huawei.provider/update_class"), null, "uid = ? AND u_cls_id = ?", new String[]{uid, classId}, null);
                        if (c != null) {
                            // Exactly one row gets its completion flag updated; zero or several
                            // rows lead to inserting a fresh row with full default values.
                            if (1 == c.getCount()) {
                                ContentValues values = new ContentValues();
                                values.put("u_cls_is_comp", 1);
                                cr.update(Uri.parse("content://com.elrotro.song.huawei.provider/update_class"), values, "uid = ? AND u_cls_id = ?", new String[]{uid, classId});
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("uid", uid);
                                values.put("u_cls_id", classId);
                                values.put("u_cls_is_comp", 1);
                                values.put("u_cls_score_avg", 100);
                                values.put("u_cls_total_times", 1);
                                values.put("u_cls_total_time", 1000);
                                values.put("u_cls_coin_can_get", 100);
                                values.put("u_cls_unlock_exp", 100);
                                values.put("u_cls_max_exp", 3200);
                                values.put("u_cls_current_total_exp", 100);
                                cr.insert(Uri.parse("content://com.elrotro.song.huawei.provider/update_class"), values);
                            }
                        }
                        CursorUtil.close(c);
                        // The chapter row is written only when a level was given; for example,
                        // pyLevel 2 targets "ch3".
                        if (-1 != pyLevel) {
                            c = cr.query(Uri.parse("content://com.elrotro.song.huawei.provider/update_ch"), null, "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{
                                    uid, classId, "ch" + (pyLevel + 1)
                            }, null);
                            if (1 == c.getCount()) {
                                ContentValues values = new ContentValues();
                                values.put("u_ch_is_comp", 1);
                                cr.update(Uri.parse("content://com.elrotro.song.huawei.provider/update_ch"), values, "uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, classId, "ch" + (pyLevel + 1)});
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("uid", uid);
                                values.put("u_cls_id", classId);
                                values.put("u_ch_id", "ch" + (pyLevel + 1));
                                values.put("u_ch_is_comp", 1);
                                values.put("u_ch_score_highest", 100);
                                values.put("u_ch_coin_can_get", 100);
                                values.put("u_ch_total_times", 1);
                                values.put("u_ch_total_time", 1000);
                                cr.insert(Uri.parse("content://com.elrotro.song.huawei.provider/update_ch"), values);
                            }
                        }
                        CursorUtil.close(c);
                    }
                } catch (Exception e) {
                } finally {
                    CursorUtil.close(c);
                    if (!TextUtils.isEmpty(uid)) {
                        // The report message is the uid and the crash message joined by '#'.
                        MobclickAgent.reportError(MGardenApplication.instance, new Throwable(uid + "#" + ex.getMessage(), ex));
                    }
                }
                // Handing over to the previous handler keeps the platform's normal crash
                // behaviour.
                defExHandler.uncaughtException(thread, ex);
            }
        });
        // On a fresh start the values come from the intent; after recreation they come from the
        // keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            classId = intent.getStringExtra("classId");
            uid = intent.getStringExtra("uid");
            classPath = intent.getStringExtra("classPath");
            pyLevel = intent.getIntExtra("pyLevel", -1);
        } else {
            classId = savedInstanceState.getString("classId");
            uid = savedInstanceState.getString("uid");
            classPath = savedInstanceState.getString("classPath");
            pyLevel = savedInstanceState.getInt("pyLevel", -1);
        }
        // The dex path is appended straight onto classPath, so classPath must end with a
        // separator. With classPath "/x/" and classId "exam" the path is "/x/exam/exam.dex"; any
        // other id gives "/x/common/common.dex".
        String dexPath = classPath;
        if (classId.equalsIgnoreCase("mypet") || classId.equalsIgnoreCase("exam"))
            dexPath += classId + File.separator + classId + ".dex";
        else
            dexPath += "common" + File.separator + "common.dex";
        try {
            Intent i = new Intent("com.elrotro.game.launcher");
            i.putExtra("SP_LAST_LAUNCH_CLASS_ID", classId);
            sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Load the game launcher from the class dex and look up the lifecycle methods to forward to it
        try {
            // The cache dir holds the optimized dex, and this activity's loader is the parent, so
            // the launcher can see the app's classes.
            ClassLoader dexLoader = new DexClassLoader(dexPath, this.getCacheDir().getAbsolutePath(), null, getClassLoader());
            Class launcherClass = dexLoader.loadClass("com.elrotro.market.AndroidLauncher");
            // The first constructor is called with this activity as its only argument.
            launcher = launcherClass.getConstructors()[0].newInstance(this);
            try {
                // Enable the parser feature with mask 0x20000 if this fastjson version has it
                for (Feature f : Feature.values()) {
                    if (131072 == f.mask)
                        JSON.DEFAULT_PARSER_FEATURE |= 131072;
                }
            } catch (Exception e) {
            }
            resumeMethod = launcherClass.getDeclaredMethod("onResume");
            pauseMethod = launcherClass.getDeclaredMethod("onPause");
            destroyMethod = launcherClass.getDeclaredMethod("onDestroy");
            backPressedMethod = launcherClass.getDeclaredMethod("onBackPressed");
            touchMethod = launcherClass.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
            finishMethod = launcherClass.getDeclaredMethod("finish");
        } catch (Exception e) {
            Log.e("dexPath", dexPath);
            e.printStackTrace();
            finish();
            return;
        }
        checkRecordPermission();
    }

    private void checkRecordPermission() {
        try {
            boolean hasRecordPermission = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) == PackageManager.PERMISSION_GRANTED;
            if (!hasRecordPermission) mainHandler.postDelayed(requestAudioPermission, 8000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("classId", classId);
        outState.putString("uid", uid);
        outState.putString("classPath", classPath);
        outState.putInt("pyLevel", pyLevel);
    }

    public void hideSystemUi(Window window) {
        // The flag set depends on the API level.
        int uiOptions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? 5894 : 1799;
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }

    private void invokeMethod(Method method) {
        try {
            // setAccessible lets non-public launcher methods be called; failures are logged rather
            // than thrown, so the activity lifecycle continues.
            method.setAccessible(true);
            method.invoke(launcher);
        } catch (Exception e) {
            Log.w("invoke failed", (method == null ? "null" : method.getName()) + ": " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Paired with onPause. For example, resuming at 1000 ms and pausing at 61000 ms adds 60000
        // ms to totalTime.
        resumeTime = System.currentTimeMillis();
        hideSystemUi(getWindow());
        super.onResume();
        invokeMethod(resumeMethod);
        sendBroadcast(new Intent("com.elrotro.song.huawei.resume"));
        // Must stay paired with the unregister in onPause, otherwise the second register or
        // unregister fails.
        registerReceiver(videoReceiver, new IntentFilter("com.elrotro.song.huawei.video"));
    }

    @Override
    protected void onPause() {
        totalTime += (System.currentTimeMillis() - resumeTime);
        super.onPause();
        invokeMethod(pauseMethod);
        sendBroadcast(new Intent("com.elrotro.song.huawei.pause"));
        unregisterReceiver(videoReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(shareObserver);
        mainHandler.removeCallbacks(requestAudioPermission);
        invokeMethod(destroyMethod);
        // A finishing activity takes the process down with it.
        if (isFinishing()) System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the launcher alone decides what back does.
        invokeMethod(backPressedMethod);
    }

    /**
     * Created lazily on its own HandlerThread, so the delayed exit fires even if the main thread
     * is stuck.
     */
    Handler watchDogHandler = null;

    void startWatchDog() {
        if (null == watchDogHandler) {
            HandlerThread t = new HandlerThread("watchDog");
            t.start();
            watchDogHandler = new Handler(t.getLooper());
        }
    }

    @Override
    public void finish() {
        try {
            Map<String, String> map = new HashMap<>();
            // Reported as whole minutes, truncated; for example, 119999 ms becomes "1".
            map.put("time", "" + totalTime / 60000);
            map.put("classId", classId);
            map.put("uid", uid);
            MobclickAgent.onEvent(MGardenApplication.instance, "open_clazz_event", map);
        } catch (Exception e) {
        }
        invokeMethod(finishMethod);
        super.finish();
        // Once super.finish has run, the process is killed 500 ms later whether or not onDestroy
        // has been reached.
        startWatchDog();
        watchDogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The launcher's boolean result decides consumption; true stops dispatch here. Any
            // exception, including a null method before loading, falls back to normal dispatch.
            boolean used = (boolean) touchMethod.invoke(launcher, ev);
            if (used) return true;
        } catch (Exception e) {
        }
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Drives GameActivity as the platform starts it: startGame's intent opens the activity, which
 * loads the test-only course class com.elrotro.market.AndroidLauncher and forwards lifecycle, back
 * and touch calls to it. The tests cover loading and its failure, the crash handler, the video and
 * share broadcasts and the delayed microphone request. The stub course keeps state in static
 * fields, and the default uncaught-exception handler is process-wide, so restore() puts both back
 * after each test. A security manager set once for the class keeps GameActivity's System.exit
 * calls from ending the JVM.
 */
package com.elrotro.mgarden.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.elrotro.mgarden.StudyRecordsTest.record;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.LauncherTest;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.widget.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * GameActivity ends its process with System.exit (in onDestroy when finishing, and from a watchdog thread
     * 500 ms after finish()). Here that would end the test JVM: such an exit throws on the test's thread, and the
     * watchdog thread waits for good instead.
     */
    static {
        // checkPermission is left empty so everything else stays allowed, and only exits are
        // examined.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Walks the current thread's stack; an exit with no GameActivity frame on it
                // returns normally and is allowed.
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    // The pattern also matches nested and anonymous classes such as
                    // GameActivity$1, so exits from the activity's own threads and callbacks
                    // count.
                    if (!e.getClassName().matches("com\\.elrotro\\.mgarden\\.utils\\.GameActivity(\\$.*)?")) continue;
                    // On the thread named watchDog the exit never returns: an interrupt only
                    // restarts the sleep, so that thread neither exits nor throws.
                    while ("watchDog".equals(Thread.currentThread().getName())) {
                        try {
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Anywhere else the exit becomes a SecurityException on the calling thread,
                    // which the test sees instead of the JVM ending.
                    throw new SecurityException("GameActivity exits");
                }
            }
        });
    }

    /**
     * Taken when the test instance is built, before a test or GameActivity replaces the handler.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final AndroidLauncher launcher = LauncherTest.openLauncher();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // The flag is static, so once a test sets it every later course load would also fail.
        com.elrotro.market.AndroidLauncher.unloadable = false;
    }

    /** The intent that the game's startGame call sends. */
    private Intent startGame(String classId, int pyLevel) {
        // A user has to be saved first, since the started intent is expected to carry its uid.
        launcher.platform.saveUserInfo(new UserInfo("u1", "token"));
        launcher.platform.startGame(classId, pyLevel);
        // Under Robolectric nothing is actually started. getNextStartedActivity takes the recorded
        // intent off the queue, so each call returns the intent of its own startGame.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static String loggedDexPath() {
        // The last message under tag dexPath is the path the latest GameActivity tried to load;
        // with no such log the lookup at index -1 throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("dexPath");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void courseIsLoadedAndGetsTheActivitysLife() {
        Intent intent = startGame("mypet", 2);
        assertEquals("u1", intent.getStringExtra("uid"));
        assertEquals(2, intent.getIntExtra("pyLevel", -1));
        assertEquals(launcher.platform.getExternalFilesPath() + "classes/", intent.getStringExtra("classPath"));
        // setup() runs create, start and resume, so the course is built and gets its first
        // onResume.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity game = controller.get();

        com.elrotro.market.AndroidLauncher course = com.elrotro.market.AndroidLauncher.last;
        assertSame(game, course.activity);
        // The first broadcast is expected to announce the launch, with the class id under
        // SP_LAST_LAUNCH_CLASS_ID.
        Intent launched = shadowOf(MGardenApplication.instance).getBroadcastIntents().get(0);
        assertEquals("com.elrotro.game.launcher", launched.getAction());
        assertEquals("mypet", launched.getStringExtra("SP_LAST_LAUNCH_CLASS_ID"));

        game.onBackPressed();
        assertTrue(game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        controller.pause().stop().destroy();
        // onStop is absent: only resume, back, touch, pause and destroy reach the course, in the
        // order they happened.
        assertEquals(Arrays.asList("onResume", "onBackPressed", "dispatchTouchEvent", "onPause", "onDestroy"), course.calls);

        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        game.finish();
        assertTrue(game.isFinishing());
        // The new course holds onResume from setup at index 0, so finish is its second call.
        assertEquals("finish", com.elrotro.market.AndroidLauncher.last.calls.get(1));
    }

    @Test
    public void courseThatCantBeLoadedEndsTheActivity() {
        Intent mypet = startGame("mypet", -1);
        Bundle saved = new Bundle();
        // State is saved while the course still loads, so the restore below gets a real bundle.
        Robolectric.buildActivity(GameActivity.class, mypet).setup().saveInstanceState(saved);

        com.elrotro.market.AndroidLauncher.unloadable = true;
        String classes = mypet.getStringExtra("classPath");
        // Only create() runs: the course constructor throws, and the activity is expected to
        // finish at once.
        assertTrue(Robolectric.buildActivity(GameActivity.class, mypet).create().get().isFinishing());
        // Class mypet is looked up as classPath + mypet/mypet.dex.
        assertEquals(classes + "mypet/mypet.dex", loggedDexPath());
        // recreated from its saved state, it looks in the same place
        assertTrue(Robolectric.buildActivity(GameActivity.class, mypet).create(saved).get().isFinishing());
        assertEquals(classes + "mypet/mypet.dex", loggedDexPath());
        Robolectric.buildActivity(GameActivity.class, startGame("c12", -1)).create();
        // Class c12 is looked up in common/common.dex instead; unloadable is still set, so this
        // load fails too.
        assertEquals(classes + "common/common.dex", loggedDexPath());
    }

    @Test
    public void crashMarksClassAndChapterCompletedThenHandsOn() {
        final List<Throwable> handedOn = new ArrayList<>();
        // Stands in for the previous default handler, so the test sees what GameActivity passes
        // on.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        // The server knows class c7 as not completed before the course starts.
        launcher.platform.syncUpdateRecords(null, Collections.singletonList(record("uid", "u1", "u_cls_id", "c7", "u_cls_is_comp", "0")));
        Robolectric.buildActivity(GameActivity.class, startGame("c7", 2)).setup();

        RuntimeException crash = new RuntimeException("course crashed");
        // Calling the handler that is now the default simulates an uncaught crash on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        Map<String, List<Map<String, String>>> records = launcher.platform.queryUpdateRecords("u1");
        assertEquals(1, records.get("cls").size());
        assertEquals("1", records.get("cls").get(0).get("u_cls_is_comp"));
        // The crash is expected to mark c7 completed and add one chapter, ch3, also completed.
        assertEquals(1, records.get("chs").size());
        assertEquals("ch3", records.get("chs").get(0).get("u_ch_id"));
        assertEquals("1", records.get("chs").get(0).get("u_ch_is_comp"));
        // The same exception reaches the previous handler exactly once.
        assertEquals(Collections.singletonList(crash), handedOn);
    }

    @Test
    public void videoBroadcastPlaysTheMatchingVideo() {
        Robolectric.buildActivity(GameActivity.class, startGame("c12", -1)).setup();
        String[] videos = {"five_minutes_attention.mp4", "time_out.mp4"};
        // videoType 0 and 1 pick the two files in videos, in that order.
        for (int type = 0; type < 2; type++) {
            MGardenApplication.instance.sendBroadcast(new Intent("com.elrotro.song.huawei.video").putExtra("videoType", type));
            // Idling the main looper delivers the broadcast and lets the player dialog show before
            // it is read.
            shadowOf(Looper.getMainLooper()).idle();
            VideoPlayer player = (VideoPlayer) ShadowDialog.getLatestDialog();
            assertTrue(player.isShowing());
            // The VideoView is the first child of the player's content view; its URI points at the
            // app's own provider.
            VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("content://com.elrotro.song.huawei.provider/assets/videos/" + videos[type], shadowOf(video).getVideoURIString());
        }
    }

    @Test
    public void shareOutcomeRunsTheCoursesCallback() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, startGame("c12", -1)).setup().get();
        final StringBuilder ran = new StringBuilder();
        game.onSuccess = new Runnable() {
            @Override
            public void run() {
                ran.append("ok ");
            }
        };
        game.onFail = new Runnable() {
            @Override
            public void run() {
                ran.append("fail ");
            }
        };
        // Each share URI change is delivered by idling before the next is sent, so the callbacks
        // run in order: ok, then fail.
        MGardenApplication.instance.getContentResolver().notifyChange(Uri.parse("content://com.elrotro.song.huawei.provider/share/ok"), null);
        shadowOf(Looper.getMainLooper()).idle();
        MGardenApplication.instance.getContentResolver().notifyChange(Uri.parse("content://com.elrotro.song.huawei.provider/share/fail"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok fail ", ran.toString());
    }

    @Test
    public void recordAudioIsAskedForEightSecondsAfterStartWhenNotGranted() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class, startGame("c12", -1)).setup().get();
        // For this first activity the permission counts as granted, so even 9 s after setup
        // nothing is requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(null, shadowOf(game).getLastRequestedPermission());

        // Robolectric grants each permission that the manifest asks for; one it doesn't list isn't granted
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).requestedPermissions =
                new String[]{Manifest.permission.INTERNET};
        // A new activity under the narrowed package info no longer has RECORD_AUDIO granted.
        game = Robolectric.buildActivity(GameActivity.class, startGame("c12", -1)).setup().get();
        // At 7 s after setup no request has been made; one more second, 8 s in all, brings it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(null, shadowOf(game).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }
}

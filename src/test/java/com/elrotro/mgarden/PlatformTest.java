/*
 * Each test drives the launcher's platform the way the game would, then inspects the Android side
 * through Robolectric. It looks at started intents, toasts, alert dialogs, window flags, network
 * and storage shadows, permission requests and content-observer notifications. The ShareSDK
 * platforms and AIUpdateSDK expose plain fields: tests set them to choose an answer and read them
 * to see what was sent. The @After method clears these fields because they belong to those
 * classes, not to the per-test launcher. Work posted to libGDX is run by hand through
 * runRenderThread.
 */
package com.elrotro.mgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.utils.Array;
import com.baidu.aiupdatesdk.AIUpdateSDK;
import com.baidu.aiupdatesdk.UpdateInfo;
import com.elrotro.mgarden.ui.CourseCenterActivity;
import com.elrotro.mgarden.ui.MessageCenterActivity;
import com.elrotro.mgarden.ui.ShareDialogActivity;
import com.elrotro.mgarden.utils.AndroidSettings;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.platform.PlatformInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

/** The bridge's jobs, called on the launcher's AndroidPlatform as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * JUnit builds a new PlatformTest for each test method, so every test gets its own launcher
     * and platform from these initialisers.
     */
    private final AndroidLauncher launcher = LauncherTest.openLauncher();
    private final PlatformInterface platform = launcher.platform;

    @After
    public void resetStandIns() {
        // The share and logout tests set answer. Resetting it means the first share in the share
        // test starts with no answer and reports fail, as that test expects.
        ShareSDK.getPlatform(Wechat.NAME).answer = null;
        ShareSDK.getPlatform(QQ.NAME).answer = null;
        // The update test sets an available update and counts download requests. Both are reset so
        // the no-update case at its start holds whatever the test order.
        AIUpdateSDK.available = null;
        AIUpdateSDK.downloadRequests = 0;
    }

    /**
     * Changes the UMENG_CHANNEL meta-data in Robolectric's package record, which
     * AppUtil.readChannel reads, so a test can try a channel other than the manifest's. The
     * metaData bundle must already exist.
     */
    private void setChannel(String channel) {
        shadowOf(launcher.getPackageManager()).getInternalMutablePackageInfo(launcher.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
    }

    /** Runs what was handed to Gdx.app.postRunnable, as libGDX's render thread does. */
    private void runRenderThread() {
        // getRunnables is the queue that Gdx.app.postRunnable fills. The index loop re-reads size,
        // so anything posted during the loop also runs, and clearing afterwards stops a second
        // call from running it again.
        Array<Runnable> runnables = launcher.getRunnables();
        for (int i = 0; i < runnables.size; i++) runnables.get(i).run();
        runnables.clear();
    }

    private static String toastText() {
        // Toasts here carry a custom view, so the shown text is read from its content TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.elrotro.media.R.id.content)).getText().toString();
    }

    private Intent nextStarted() {
        // Removes and returns one recorded started intent; successive calls give the most recent
        // first.
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void webPagesOpenWithTheCommonParameters() {
        // pageInfo maps a uid to its classTypeList. The empty key serves a visitor with no saved
        // user, and u1 serves the user saved below.
        Gdx.app.getPreferences("pageInfo").putString("", "[0]").putString("u1", "[1,2]").flush();
        platform.openCourseCenter(launcher, "2");
        Uri page = Uri.parse(nextStarted().getStringExtra("url"));
        // No saveUserInfo has run yet, so the uid is empty and the list [0] from the empty key is
        // used.
        assertEquals("", page.getQueryParameter("uid"));
        assertEquals("[0]", page.getQueryParameter("classTypeList"));

        // After u1 is saved, the same call should carry that user's uid and token and the list
        // stored under u1.
        platform.saveUserInfo(new UserInfo("u1", "t1"));
        platform.openCourseCenter(launcher, "1");
        Intent intent = nextStarted();
        assertEquals(CourseCenterActivity.class.getName(), intent.getComponent().getClassName());
        page = Uri.parse(intent.getStringExtra("url"));
        assertEquals("/market/CourseCenter/CourseHome.html", page.getPath());
        assertEquals("https", page.getScheme());   // uid and token go over TLS only
        assertEquals("u1", page.getQueryParameter("uid"));
        assertEquals("t1", page.getQueryParameter("token"));
        // client_version, package_name and channel should match the values that appFactsAndRules
        // and browserAndStoryAppGetTheirIntents expect from the same build.
        assertEquals("68", page.getQueryParameter("client_version"));
        assertEquals("com.elrotro.song.huawei", page.getQueryParameter("package_name"));
        assertEquals("huawei", page.getQueryParameter("channel"));
        assertEquals("[1,2]", page.getQueryParameter("classTypeList"));
        // Building the activity from the captured intent checks the other end. setContentView made
        // the WebView the content's only child, with JavaScript on, loading exactly the composed
        // URL.
        ViewGroup content = Robolectric.buildActivity(CourseCenterActivity.class, intent).setup().get().findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(page.toString(), shadowOf(web).getLastLoadedUrl());

        // Pairs of page file and expected activity, in the same order as the five calls below.
        String[][] pages = {{"CourseCenter.html", CourseCenterActivity.class.getName()}, {"favorable.html", CourseCenterActivity.class.getName()},
                {"coupon.html", MessageCenterActivity.class.getName()}, {"inbox.html", MessageCenterActivity.class.getName()},
                {"invite.html", ShareDialogActivity.class.getName()}};
        platform.openCourseCenter(launcher, "2");
        platform.openFavorablePage(launcher);
        platform.openCoupons(launcher);
        platform.openMessageCenter(launcher, "http://www.app.example/market/inbox.html");
        platform.openShareDialog(launcher, "http://www.app.example/market/invite.html");
        for (int i = pages.length - 1; i >= 0; i--) {   // the last started comes first
            String[] expected = pages[i];
            intent = nextStarted();
            assertEquals(expected[1], intent.getComponent().getClassName());
            page = Uri.parse(intent.getStringExtra("url"));
            // Only the file name is checked, so the host can differ between composed and passed-in
            // URLs.
            assertTrue(page.getPath().endsWith("/" + expected[0]));
            assertEquals(i < 3 ? "https" : "http", page.getScheme());   // the last two keep the game's url
            // Every page gets the saved user's token, including the pages built from a URL the
            // caller passed.
            assertEquals("t1", page.getQueryParameter("token"));
        }
    }

    @Test
    public void shareMapsTheTypeAndReportsTheOutcomeToTheCourse() {
        final List<String> outcomes = new ArrayList<>();
        // Watching the share URI with descendants on catches share/ok and share/fail from
        // AndroidLauncher.notifyShare; the last segment is the outcome.
        launcher.getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.song.huawei.provider/share"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        outcomes.add(uri.getLastPathSegment());
                    }
                });
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        // fastjson accepts unquoted keys and single quotes; shareType 3 is the first case mapped.
        ShareResult result = JSON.parseObject("{shareType:3,shareUrl:'http://www.app.example/s',title:'T',content:'C',imgs:['a.png','b.png']}", ShareResult.class);
        platform.shareContent(launcher, result);
        // shared holds the parameters of WeChat's most recent share.
        HashMap<String, Object> params = wechat.shared.params;
        // Expected mapping: game type 3 becomes 1, shareUrl becomes url and content becomes text.
        // The first image goes to imageUrl and every image goes to imageArray.
        assertEquals(1, params.get("shareType"));
        assertEquals("http://www.app.example/s", params.get("url"));
        assertEquals("T", params.get("title"));
        assertEquals("C", params.get("text"));
        assertEquals("a.png", params.get("imageUrl"));
        assertEquals(2, ((Object[]) params.get("imageArray")).length);

        // Until this line WeChat had no answer, and the first share is expected to report fail.
        // With an answer set, each later share should complete and report ok.
        wechat.answer = new HashMap<>();
        // Each pair is the game's shareType and the value WeChat should receive. For example, 1
        // and 5 both give 4, and 2 keeps 2.
        int[][] types = {{1, 4}, {2, 2}, {4, 7}, {5, 4}, {6, 6}, {7, 8}, {8, 9}, {9, 10}, {10, 11}};
        for (int[] type : types) {
            result.shareType = type[0];
            platform.shareContent(launcher, result);
            assertEquals(type[1], wechat.shared.params.get("shareType"));
        }
        // Idling the main looper lets pending observer calls run before outcomes is read.
        shadowOf(launcher.getMainLooper()).idle();
        assertEquals("fail", outcomes.get(0));
        // One ok for each pair in types, after the single fail.
        assertEquals(Collections.nCopies(types.length, "ok"), outcomes.subList(1, outcomes.size()));
    }

    @Test
    public void wechatLoginNeedsWechatInstalled() {
        // loginWithWechat still returns true. The toast reads, in Chinese, that login failed
        // because WeChat is not installed.
        assertTrue(platform.loginWithWechat(launcher));
        assertEquals("登录失败：未安装微信", toastText());
    }

    @Test
    public void logoutEndsAuthorisationAndForgetsTheUserWhereInstallIsAllowed() {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        for (Platform p : new Platform[]{qq, wechat}) {
            // An answer lets showUser succeed, which leaves the platform authorised before logout.
            p.answer = new HashMap<>();
            p.showUser(null);
            assertTrue(p.isAuthValid());
        }
        platform.saveUserInfo(new UserInfo("u1", "t1"));
        // On the manifest's store channel, logout should end both authorisations but keep the
        // saved user.
        assertTrue(platform.logoutThirdParty(launcher));
        assertFalse(qq.isAuthValid());
        assertFalse(wechat.isAuthValid());
        assertEquals("u1", UserInfo.get().getUid());   // the store's channel installs nothing itself

        setChannel("official");
        // Under a channel that allows installs, logout also clears the user, so UserInfo.get finds
        // no uid and returns null.
        platform.logoutThirdParty(launcher);
        assertNull(UserInfo.get());
    }

    @Test
    public void userAndDevice() {
        assertNull(UserInfo.get());
        platform.saveUserInfo(new UserInfo("u1", "t1"));
        assertEquals("u1", UserInfo.get().getUid());
        assertEquals("t1", UserInfo.get().getToken());
        String uuid = platform.getDeviceUuid();
        // 36 characters is the text form of a random UUID: 32 hex digits and 4 hyphens.
        assertEquals(36, uuid.length());
        // The second call reuses the stored id instead of making another, and getDeviceId should
        // give the same value.
        assertEquals(uuid, platform.getDeviceUuid());
        assertEquals(uuid, platform.getDeviceId());
    }

    @Test
    public void appFactsAndRules() throws Exception {
        // The version code is compared with PackageManager's value rather than a fixed number.
        assertEquals(launcher.getPackageManager().getPackageInfo(launcher.getPackageName(), 0).versionCode, platform.getVersionCode());
        assertEquals("2.7.8", platform.getVersionName());
        assertEquals("android", platform.getPlatformName());
        assertEquals(launcher.getPackageName(), platform.getPackageName());
        assertEquals("huawei", platform.getChannel());
        // The host keeps an explicit port 80 and a trailing slash.
        assertEquals("http://www.app.example:80/", platform.getServerHost());
        assertTrue(platform.isTestMode());
        assertFalse(platform.isTrialBuild());
        assertFalse(platform.isSpecialEdition(launcher));
        // isInstallAllowed follows the same rule as AppUtil.isNormalChannel: false on the store
        // channel, true once the channel is official.
        assertFalse(platform.isInstallAllowed(launcher));
        setChannel("official");
        assertTrue(platform.isInstallAllowed(launcher));

        // isAppReady turns true once classes/common/common.dex exists under the external files
        // path, the same file AppUtil.isReady checks. getExternalFilesPath ends in a slash, so
        // plain concatenation builds the path.
        assertFalse(platform.isAppReady(launcher));
        File common = new File(platform.getExternalFilesPath() + "classes/common/common.dex");
        common.getParentFile().mkdirs();
        common.createNewFile();
        assertTrue(platform.isAppReady(launcher));
    }

    @Test
    public void datePickerOpensOnTheDateAndAnswersOnTheGameThread() {
        final List<String> answers = new ArrayList<>();
        Input.TextInputListener listener = new Input.TextInputListener() {
            @Override
            public void input(String text) {
                answers.add(text);
            }

            @Override
            public void canceled() {
                answers.add("canceled");
            }
        };
        // Three ways to close the dialog: the positive button, the negative button, and 0, which
        // stands for cancel as the back key does it.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            // The title means birthday. The date is written in year, month, day form with Chinese
            // markers, and the picker should open on it.
            platform.showDatePicker("生日", "2016年5月3日", listener);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            DatePicker picker = (DatePicker) shadowOf(dialog).getView();
            assertEquals(2016, picker.getYear());
            // DatePicker months count from 0, so May is 4.
            assertEquals(4, picker.getMonth());
            assertEquals(3, picker.getDayOfMonth());
            if (button == 0) dialog.cancel();   // back
            else dialog.getButton(button).performClick();
            // Idling runs the dialog's click or cancel handling on the main thread. The answer
            // should then wait in the render queue until runRenderThread runs.
            shadowOf(launcher.getMainLooper()).idle();
            int answered = answers.size();
            runRenderThread();
            assertEquals(answered + 1, answers.size());   // the answer comes on the game's thread
        }
        // The positive button gives back the date in the format it came in; the negative button
        // and back both cancel.
        assertEquals(java.util.Arrays.asList("2016年5月3日", "canceled", "canceled"), answers);
    }

    @Test
    public void updateCheckShowsTheUpdateAndStartsTheDownload() {
        platform.checkAppUpdate(launcher, false);
        // With no update available, a check the user did not ask for shows nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        platform.checkAppUpdate(launcher, true);
        // A manual check tells the user the app is already the latest version.
        assertEquals("已是最新版本，无需更新", toastText());

        for (boolean force : new boolean[]{false, true}) {
            // Size traced: 5*1024*1024 + 200*1024 = 5447680 bytes. Divided by 1024 twice that is
            // about 5.195, which formats as 5.2MB in the title.
            AIUpdateSDK.available = new UpdateInfo("2.8.0", 5 * 1024 * 1024 + 200 * 1024, "<b>修复</b>问题", force);
            platform.checkAppUpdate(launcher, false);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The title means upgrade notice, followed by the version and the size.
            assertEquals("升级通知[2.8.0, 5.2MB]", shadowOf(dialog).getTitle().toString());
            // The bold tags are dropped from the release note, leaving plain text.
            assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
            // A forced update hides the negative button, leaving only the option to update.
            assertEquals(force ? View.GONE : View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Each positive click requests one download, so two in all.
        assertEquals(2, AIUpdateSDK.downloadRequests);
    }

    @Test
    public void installApkViewsItThroughTheFileProvider() throws Exception {
        File apk = new File(launcher.getFilesDir(), "update.apk");
        apk.createNewFile();
        // The APK sits in internal storage, so the installer can read it only through a content
        // URI with a read grant.
        platform.installApk(apk);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI uses the fileProvider authority, with files as the path name for getFilesDir.
        assertEquals("content://com.elrotro.song.huawei.fileProvider/files/update.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deviceState() {
        platform.setKeepScreenOn(true);
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        platform.setKeepScreenOn(false);
        assertEquals(0, launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ConnectivityManager cm = (ConnectivityManager) launcher.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Only a connected WiFi network counts; mobile data and a disconnected WiFi both give
        // false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(platform.isWifiConnected());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(platform.isWifiConnected());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(platform.isWifiConnected());

        // Traced: 51200 available blocks of 4096 bytes are 209715200 bytes, or 200 MB. The 60000
        // free blocks would give about 234 MB, so only available blocks count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);   // 4 KB blocks
        assertEquals(200, platform.getAvailableStorageMb());
        // Both paths end in a slash so callers can append file names.
        assertEquals(launcher.getExternalFilesDir("").getAbsolutePath() + "/", platform.getExternalFilesPath());
        assertEquals(launcher.getExternalCacheDir().getAbsolutePath() + "/", platform.getExternalCachePath());
    }

    @Test
    public void browserAndStoryAppGetTheirIntents() {
        platform.openUrlInBrowser("https://www.app.example/help");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.app.example/help", browser.getDataString());

        // With no saved user the story app is still launched, with an empty uid.
        assertTrue(platform.launchStoryApp(launcher));   // no user yet
        assertEquals("", nextStarted().getStringExtra("uid"));

        platform.saveUserInfo(new UserInfo("u1", "t1"));
        assertTrue(platform.launchStoryApp(launcher));
        Intent story = nextStarted();
        // The story app is reached by action name; the user, server host, channel and version code
        // travel as extras.
        assertEquals("com.elrotro.story.launcher", story.getAction());
        assertEquals("u1", story.getStringExtra("uid"));
        assertEquals("t1", story.getStringExtra("token"));
        assertEquals(platform.getServerHost(), story.getStringExtra("host"));
        assertEquals("huawei", story.getStringExtra("channel"));
        assertEquals(68, story.getIntExtra("versionCode", 0));
    }

    @Test
    public void onlyTheFirstPermissionRequestAsksForWhatIsNotGranted() {
        // RECORD_AUDIO is granted beforehand, so the first request should ask only for the missing
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(MGardenApplication.instance).grantPermissions(Manifest.permission.RECORD_AUDIO);
        platform.requestPermissions(launcher);
        // Kept so the second call can be shown to make no new request.
        Object request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                java.util.Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));
        // The second call returns true, and the last request stays the same object.
        assertTrue(platform.requestPermissions(launcher));
        assertSame(request, shadowOf(launcher).getLastRequestedPermission());
    }

    @Test
    public void eventsGoToUmeng() {
        HashMap<String, String> map = new HashMap<>();
        map.put("classId", "c1");
        // No assertions: the test passes when reportEvent accepts both a map and a null map
        // without throwing.
        platform.reportEvent(launcher, "open_clazz_event", map);
        platform.reportEvent(launcher, "open_clazz_event", null);
    }

    @Test
    public void settingsAndCallback() {
        assertTrue(platform.createSettings() instanceof AndroidSettings);
        PlatformInterface.LauncherCallback callback = new PlatformInterface.LauncherCallback() {
        };
        // Attaching on the launcher stores the callback in its launcherCallback field and returns
        // true.
        assertTrue(platform.attachCallback(launcher, callback));
        assertSame(callback, launcher.launcherCallback);
        // Any other AndroidApplication is refused with false.
        assertFalse(platform.attachCallback(new AndroidApplication(), callback));
    }
}

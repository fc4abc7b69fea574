/*
 * Lists every service the game asks of the platform: screen and device state, app and channel
 * facts, storage paths, the saved user, study-record syncing, web pages, sharing, login and
 * logout, updates and permissions. Most page and dialog calls take the libGDX Application, which
 * on Android is the AndroidLauncher activity. The launcher creates the Android implementation in
 * onCreate and exposes it as its platform field. PlatformTest calls each method there the way the
 * game does. An attached LauncherCallback ends up in AndroidLauncher's launcherCallback field.
 */
package com.elrotro.mgarden.utils.platform;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Input;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.settings.PlatformSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

/** What the game asks of the platform it runs on. */
public interface PlatformInterface
{
	/** The game's hooks into the launcher. */
	interface LauncherCallback
	{
	}

	void setKeepScreenOn(boolean enabled);

	PlatformSettings createSettings();

	void showDatePicker(String title, String date, Input.TextInputListener listener);

	int getVersionCode();

	String getVersionName();

	String getPlatformName();

	void openCourseCenter(Application app, String type);

	void openFavorablePage(Application app);

	void dispose();

	String getExternalFilesPath();

	String getExternalCachePath();

	void saveUserInfo(UserInfo userInfo);

	void startGame(String classId, int pyLevel);

	boolean isWifiConnected();

	void installApk(File apk);

	String getPackageName();

	String getChannel();

	String getDeviceId();

	String getDeviceUuid();

	void syncUpdateRecords(List<Map<String, String>> chs, List<Map<String, String>> clses);

	Map<String, List<Map<String, String>>> queryUpdateRecords(String uid);

	void recordStudyProgress(String uid, String classId, long startTime, long costTime);

	boolean isTestMode();

	void openUrlInBrowser(String url);

	void openMessageCenter(Application app, String url);

	void reportEvent(Application application, String event, Map<String, String> map);

	boolean isAppReady(Application application);

	boolean loginWithWechat(Application application);

	boolean attachCallback(Application app, LauncherCallback callback);

	boolean isTrialBuild();

	void openCoupons(Application app);

	int getAvailableStorageMb();

	String getServerHost();

	void checkAppUpdate(Application app, boolean manual);

	boolean isSpecialEdition(Application application);

	boolean logoutThirdParty(Application application);

	boolean launchStoryApp(Application app);

	boolean requestPermissions(Application app);

	boolean isInstallAllowed(Application app);

	void openShareDialog(Application app, String url);

	void shareContent(Application app, ShareResult result);
}

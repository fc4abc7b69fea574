/*
 * Hosts the game on Android. onCreate starts libGDX with an empty ApplicationAdapter, which makes
 * this activity Gdx.app, and then creates the AndroidPlatform bridge. The activity also keeps the
 * LauncherCallback the game attaches and clears the saved login on logout. It runs WeChat shares
 * and announces each outcome as a change on the provider's share URI instead of returning it.
 */
package com.elrotro.mgarden;

import android.net.Uri;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.elrotro.mgarden.utils.AndroidPlatform;
import com.elrotro.mgarden.utils.PrefsUtil;
import com.elrotro.mgarden.utils.netutils.ShareResult;
import com.elrotro.mgarden.utils.platform.PlatformInterface;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

public class AndroidLauncher extends AndroidApplication {
    /** The bridge the game calls. */
    public PlatformInterface platform;
    /**
     * Set through setLauncherCallback and null until the game attaches one; PlatformTest reads it
     * directly.
     */
    PlatformInterface.LauncherCallback launcherCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the game's screens are not in this repository: a plain listener stands in for them
        initialize(new ApplicationAdapter() {
        }, new AndroidApplicationConfiguration());
        platform = new AndroidPlatform();
    }

    public void setLauncherCallback(PlatformInterface.LauncherCallback callback) {
        launcherCallback = callback;
    }

    public void onLogout() {
        // The keys are blanked rather than removed. UserInfo.get treats an empty uid as no user,
        // so it returns null after this.
        PrefsUtil.putString(this, "SP_UID_KEY", "");
        PrefsUtil.putString(this, "SP_TOKEN_KEY", "");
    }

    /** Shares through WeChat and tells the running course the outcome (GameActivity observes share/). */
    public void share(HashMap<String, Object> map, ShareResult result) {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        // The listener must be in place before share is called so its callbacks reach it. Error
        // and cancel both report fail; only completion reports ok.
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                notifyShare("ok");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                notifyShare("fail");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                notifyShare("fail");
            }
        });
        wechat.share(new Platform.ShareParams(map));
    }

    private void notifyShare(String outcome) {
        // Nothing is stored. notifyChange only wakes observers of this URI, or of its parent share
        // when they watch descendants, and they read ok or fail from the last path segment.
        getContentResolver().notifyChange(Uri.parse("content://com.elrotro.song.huawei.provider/share/" + outcome), null);
    }
}

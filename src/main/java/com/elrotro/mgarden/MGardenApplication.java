/*
 * Sets up process-wide state once per process. It first keeps the static instance that DeviceUtil
 * and UserInfo use for preferences, then starts Fresco, then Umeng with the manifest's app key and
 * channel.
 */
package com.elrotro.mgarden;

import android.app.Application;

import com.elrotro.mgarden.utils.AppUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.commonsdk.UMConfigure;

public class MGardenApplication extends Application {
    public static MGardenApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fresco.initialize(this);
        UMConfigure.init(this, AppUtil.readAppKey(this), AppUtil.readChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}

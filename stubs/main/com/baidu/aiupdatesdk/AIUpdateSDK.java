// Stand-in for Baidu's update SDK, which no registry here serves. No app store is reachable:
// updateCheck answers null (no update) unless a test's own call set `available`;
// updateDownload records that a download was asked for.
package com.baidu.aiupdatesdk;

import android.content.Context;

public class AIUpdateSDK {
    /** Set by tests only: the update the store offers. */
    public static UpdateInfo available;
    public static int downloadRequests;

    public static void updateCheck(Context context, CheckUpdateCallback callback) {
        // Answers at once with available, whereas Baidu's SDK asks its update server first.
        callback.onCheckUpdateCallback(available);
    }

    public static void updateDownload(Context context) {
        downloadRequests++;
    }
}

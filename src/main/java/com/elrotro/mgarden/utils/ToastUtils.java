/*
 * Shows a long toast with custom layout text, keeping at most one visible at a time; empty text is
 * ignored and any error is silently dropped.
 */
package com.elrotro.mgarden.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.song.huawei.R;

public class ToastUtils {
    /**
     * Holds the last shown toast so the next call can cancel it before showing its own.
     */
    static Toast toast;


    public static void show(CharSequence s) {
        try {
            if (!TextUtils.isEmpty(s)) {
                if (toast != null) {
                    toast.cancel();
                }
                toast = new Toast(MGardenApplication.instance);
                View v = View.inflate(MGardenApplication.instance, R.layout.layout_toast, null);
                ((TextView) v.findViewById(com.elrotro.media.R.id.content)).setText(s);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(v);
                toast.show();
            }
        } catch (Exception e) {
        }
    }
}

/*
 * Modal spinner dialog with a text message. The back key is always swallowed, so the dialog closes
 * only through dismiss or cancel in code. Views are bound in onCreate, which Dialog runs on the
 * first show, so showMessage calls show before it touches messageView. An optional auto-dismiss is
 * scheduled on a shared main-thread handler and cleared whenever the dialog closes.
 */
package com.elrotro.mgarden.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.for_.break_;
import com.elrotro.song.huawei.R;

public class LoadingDialog extends Dialog {
    /**
     * All instances share this handler; each dialog removes only its own dismissRunnable.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    TextView messageView;
    boolean autoDismiss;
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private SpinKitView spinner;

    public LoadingDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.loading);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinner = (SpinKitView) findViewById(R.id.spin_kit);
        spinner.setIndeterminateDrawable(new break_());
        messageView = (TextView) findViewById(R.id.msg);
    }

    public void showMessage(CharSequence msg) {
        super.show();
        messageView.setText(msg);
        // Clears any pending auto-dismiss from an earlier call, so repeated messages do not stack
        // timers.
        handler.removeCallbacks(dismissRunnable);
        // With autoDismiss set, the dialog closes about 10 ms after showing.
        if (autoDismiss) handler.postDelayed(dismissRunnable, 10);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public void cancel() {
        super.cancel();
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }
}

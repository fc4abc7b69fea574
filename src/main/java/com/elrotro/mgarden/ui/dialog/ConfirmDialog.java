/*
 * Shows a message dialog with a background image and one visible button. showConfirm stores the
 * click listener, sets the message, sizes the window and loads the image, then shows the dialog.
 * The cancel button starts hidden and appears only after setCancelText gets a non-empty label.
 * Both buttons go through onClick, which passes the pressed view to one shared listener, so that
 * listener must check the view id to tell the buttons apart.
 */
package com.elrotro.mgarden.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.elrotro.song.huawei.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    SimpleDraweeView bgView;
    TextView messageView;
    boolean backKeyBlocked;
    View.OnClickListener confirmListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.loadingDialog);
        setContentView(R.layout.dialog_del);
        findViewById(R.id.buttonOk).setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        // The default layout is a single OK button until a cancel label is set.
        findViewById(R.id.buttonCancel).setVisibility(View.GONE);
        bgView = (SimpleDraweeView) findViewById(R.id.bg);
        setCanceledOnTouchOutside(true);
        messageView = (TextView) findViewById(R.id.msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While backKeyBlocked is true, every key is consumed, not only back.
        if (backKeyBlocked) return true;
        return super.onKeyDown(keyCode, event);
    }

    public void setOkText(String ok) {
        ((Button) findViewById(R.id.buttonOk)).setText(ok);
    }

    public void setCancelText(String cancel) {
        // An empty or null label hides the button again.
        findViewById(R.id.buttonCancel).setVisibility(TextUtils.isEmpty(cancel) ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.buttonCancel)).setText(cancel);
    }

    public void showConfirm(String msg, View.OnClickListener listener, int bgRes) {
        confirmListener = listener;
        messageView.setText(msg);
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        // The width is 90% of the shorter screen side, so the dialog fits in either orientation;
        // for example, a 1080x1920 screen gives 972 px.
        attr.width = (int) (Math.min(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels) * .9f);
        getWindow().setAttributes(attr);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(bgRes).setProgressiveRenderingEnabled(true).build();
        // The old controller is passed so the view can reuse it, and the same resource is set as
        // placeholder so the image shows while the request loads.
        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(bgView.getController()).build();
        bgView.getHierarchy().setPlaceholderImage(bgRes);
        bgView.setController(controller);
        super.show();
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs, so a listener that calls showConfirm
        // again is not closed right afterwards.
        dismiss();
        if (confirmListener != null) confirmListener.onClick(v);
    }
}

/*
 * Checks the app's loading and confirm dialogs and its toast helper on a launcher activity opened
 * for each test, reading their views back by resource id. The spinner and its drawable come from
 * SpinKit stubs, so the test checks only that they are present and of the expected class.
 */
package com.elrotro.mgarden.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elrotro.mgarden.AndroidLauncher;
import com.elrotro.mgarden.LauncherTest;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.ui.dialog.LoadingDialog;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.song.huawei.R;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.for_.break_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final AndroidLauncher launcher = LauncherTest.openLauncher();

    @Test
    public void loadingDialogShowsSpinnerAndTextAndSwallowsBack() {
        LoadingDialog dialog = new LoadingDialog(launcher);
        // showMessage is expected both to show the dialog and to put the text into its msg view.
        dialog.showMessage("正在加载");

        assertTrue(dialog.isShowing());
        SpinKitView spinner = (SpinKitView) dialog.findViewById(R.id.spin_kit);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // A plain ProgressBar does not use break_ as its default indeterminate drawable, so
        // finding it here shows the app set it on the spinner.
        assertTrue(spinner.getIndeterminateDrawable() instanceof break_);
        assertEquals("正在加载", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());

        // as the window hands a back press to the dialog
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        // The same DispatcherState carries the tracking started by the down event to the up event.
        // A Dialog acts on a back release only when it was tracked, so without this the dialog
        // staying open would prove nothing.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(dialog, state, dialog);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(dialog, state, dialog);
        // Still showing after a full back press, so the loading dialog cannot be dismissed with
        // back.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void confirmDialogShowsMessageAndCallsListenerOnClick() {
        final List<View> clicked = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog(launcher);
        // The third argument is a drawable resource for the background, expected to end up as the
        // placeholder image of the bg view.
        dialog.showConfirm("删除这个作品？", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(v);
            }
        }, R.drawable.dialog_bg);

        assertTrue(dialog.isShowing());
        assertEquals("删除这个作品？", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        SimpleDraweeView bg = (SimpleDraweeView) dialog.findViewById(R.id.bg);
        assertTrue(((GenericDraweeHierarchy) bg.getHierarchy()).hasPlaceholderImage());
        View cancel = dialog.findViewById(R.id.buttonCancel);
        // With no cancel text set, the cancel button stays hidden.
        assertEquals(View.GONE, cancel.getVisibility());

        dialog.setCancelText("再想想");
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("再想想", ((TextView) cancel).getText().toString());
        dialog.setOkText("删除");
        // An empty text hides the cancel button again rather than showing a blank one.
        dialog.setCancelText("");
        assertEquals(View.GONE, cancel.getVisibility());

        View ok = dialog.findViewById(R.id.buttonOk);
        assertEquals("删除", ((TextView) ok).getText().toString());
        // Clicking ok is expected to dismiss the dialog and pass the ok view itself to the
        // listener, once.
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, clicked.size());
        assertSame(ok, clicked.get(0));
    }

    @Test
    public void toastShowsTextAndNothingForEmptyText() {
        // An empty message shows no toast at all.
        ToastUtils.show("");
        assertEquals(0, ShadowToast.shownToastCount());

        ToastUtils.show("保存成功");
        assertEquals(1, ShadowToast.shownToastCount());
        // The toast's layout comes from another module, so its text view is found through
        // com.elrotro.media.R.
        TextView content = (TextView) ShadowToast.getLatestToast().getView().findViewById(com.elrotro.media.R.id.content);
        assertEquals("保存成功", content.getText().toString());
    }
}

/*
 * Shows a VideoView inside a full-screen Dialog. play sets the URI, starts playback and shows the
 * dialog, and both completion and error dismiss it. onError returns true to mark the error as
 * handled, so MediaPlayer does not also call onCompletion and VideoView shows no error dialog of
 * its own.
 */
package com.elrotro.mgarden.widget;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

/** Plays a video full screen and closes when it ends or fails. */
public class VideoPlayer extends Dialog implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    VideoView videoView;

    public VideoPlayer(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        setContentView(videoView);
    }

    public void play(Uri uri) {
        videoView.setVideoURI(uri);
        videoView.start();
        show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        dismiss();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        dismiss();
        return true;
    }
}

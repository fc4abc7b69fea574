/*
 * Opens any URL full screen in a WebView with JavaScript on. The static launcher takes the
 * activity class to start, so subclasses reuse it. onCreate builds a new WebView and loads the url
 * extra that the starting intent carries.
 */
package com.elrotro.mgarden.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows a page of the course market in a WebView. */
public class CourseCenterActivity extends Activity {
    public static void launcher(Activity activity, String url, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}

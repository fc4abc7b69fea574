/*
 * Same WebView page as CourseCenterActivity, under its own activity class.
 */
package com.elrotro.mgarden.ui;

public class ShareDialogActivity extends CourseCenterActivity {
}

/*
 * Searches the dialogs Robolectric has recorded as shown for a TextView whose text equals a given
 * string, so tests can assert on dialog content or click it. The public find takes the dialogs in
 * the order ShadowDialog returns them and searches each window's decor view depth-first. The first
 * match wins, and null means that no shown dialog holds the text.
 */
package com.pridato.home.main;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Finds a text in the dialogs shown so far (status dialogs and popups are plain Dialogs). */
public final class ShownDialogs {

    private ShownDialogs() {
    }

    public static TextView find(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView v = find(d.getWindow().getDecorView(), text);
            if (v != null) return v;
        }
        return null;
    }

    public static boolean shows(String text) {
        return find(text) != null;
    }

    private static TextView find(View v, String text) {
        // contentEquals compares the characters of the view's CharSequence, so styled or spanned
        // text matches its plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

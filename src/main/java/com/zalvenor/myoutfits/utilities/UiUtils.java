package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for the soft keyboard and other view related chores
 */
public class UiUtils {

    /**
     * Hides the soft keyboard shown for the window that holds the given view. Callers pass the
     * current focus, which is null when no view has focus; then there is nothing to hide.
     */
    public static void hideSoftInput(Context context, View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

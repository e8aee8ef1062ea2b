package com.zalvenor.myoutfits.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filters for the text fields of the app
 */
public class InputUtils {

    /**
     * @return a filter that lets only letters and digits into the field; any other typed or pasted
     * character is dropped
     */
    public static InputFilter getLetterAndDigitFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder filtered = new StringBuilder(end - start);
                boolean removedAny = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isLetterOrDigit(c)) {
                        filtered.append(c);
                    } else {
                        removedAny = true;
                    }
                }
                // Null tells the EditText to keep the source as it is.
                return removedAny ? filtered.toString() : null;
            }
        };
    }
}

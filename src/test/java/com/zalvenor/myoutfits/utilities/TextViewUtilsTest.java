/*
 * Checks two text helpers: getWhenFormat, which turns Unix seconds into a relative or dated label,
 * and getMixedFontString, which joins string parts and puts spans on chosen ones. Times are taken
 * from the current clock, so the relative labels hold whenever the test runs. Only the yesterday
 * case depends on the calendar day.
 */
package com.zalvenor.myoutfits.utilities;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import com.zalvenor.myoutfits.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextViewUtilsTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
    }

    /**
     * Rule (comment and inbox dates): elapsed seconds read as moments / minutes /
     * hours ago, then yesterday or a date.
     */
    @Test
    public void whenFormatByElapsedTime() {
        // getWhenFormat takes seconds, so the clock's milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("moments ago", TextViewUtils.getWhenFormat(now - 10));
        // 90 seconds gives the singular minute label. Below, 305 seconds gives 5 minutes, with the
        // extra 5 seconds keeping it off the exact boundary.
        assertEquals("a minute ago", TextViewUtils.getWhenFormat(now - 90));
        assertEquals("5 minutes ago", TextViewUtils.getWhenFormat(now - 5 * 60 - 5));
        // 4200 seconds, that is 70 minutes, reads as an hour. 18005 seconds reads as 5 hours.
        assertEquals("an hour ago", TextViewUtils.getWhenFormat(now - 3600 - 600));
        assertEquals("5 hours ago", TextViewUtils.getWhenFormat(now - 5 * 3600 - 5));

        Calendar day = Calendar.getInstance();
        // An old date is shown as the year, the short month name and the day.
        day.set(2001, Calendar.JANUARY, 15, 12, 0, 0);
        assertEquals("2001 Jan 15", TextViewUtils.getWhenFormat(day.getTimeInMillis() / 1000));

        day = Calendar.getInstance();
        // Runs only when the day of month is above 1, so on the first of a month this part checks
        // nothing.
        if (day.get(Calendar.DAY_OF_MONTH) > 1) {
            day.add(Calendar.DAY_OF_MONTH, -1);
            // Moves to midnight of the previous day, which gives the 00:00 in the label.
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            assertEquals("yesterday at 00:00", TextViewUtils.getWhenFormat(day.getTimeInMillis() / 1000));
        }
    }

    /**
     * Rule (inbox rows): the chosen parts of the joined text get the font family and style;
     * an index past the parts is skipped.
     */
    @Test
    public void mixedFontStringStylesChosenParts() {
        // The parts join into 22 characters: the first part spans 0 to 4, the second 4 to 11 and
        // the third 11 to 22. Index 2 picks the third part. Index 5 is past the three parts and
        // adds nothing.
        SpannableString text = TextViewUtils.getMixedFontString(new String[]{"Dana", " liked ", "your outfit"},
                new int[]{2, 5}, "sans-serif", Typeface.BOLD);

        assertEquals("Dana liked your outfit", text.toString());
        TypefaceSpan[] fonts = text.getSpans(0, text.length(), TypefaceSpan.class);
        StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
        // Exactly one span of each kind, because the out-of-range index added none.
        assertEquals(1, fonts.length);
        assertEquals("sans-serif", fonts[0].getFamily());
        assertEquals(11, text.getSpanStart(fonts[0]));
        assertEquals(22, text.getSpanEnd(fonts[0]));
        assertEquals(1, styles.length);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals(11, text.getSpanStart(styles[0]));
    }
}

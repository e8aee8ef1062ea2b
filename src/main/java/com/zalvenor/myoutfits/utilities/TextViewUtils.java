package com.zalvenor.myoutfits.utilities;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import com.zalvenor.myoutfits.R;
import com.zalvenor.myoutfits.global.MyOutfits;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilities class for text view string manipulations
 */
public class TextViewUtils {

    /**
     * a little helper function to properly format timestamp strings to users (facebook like format)
     * @param timeInSeconds time to format
     * @return a string formatted properly to represent the time elapsed since [time]
     */
    public static String getWhenFormat(long timeInSeconds) {
        Context ctx = MyOutfits.getContext();
        String timeToDisplay = "";
        try {
            long currentTimeInSeconds = System.currentTimeMillis() / 1000;
            long difference = currentTimeInSeconds - timeInSeconds;
            long secondPerHour = 3600;
            long hours = difference / secondPerHour;
            long minutes = (difference % secondPerHour) / 60;
            if (minutes < 1 && hours < 1) { // less than a minute ago
                timeToDisplay = ctx.getString(R.string.time_format_moments_ago);
            } else if (minutes < 2 && hours < 1) { // a minute ago
                timeToDisplay = ctx.getString(R.string.time_format_one_minute_ago);
            } else if (hours < 1) { // minutes ago
                timeToDisplay = String.format(Locale.getDefault(), ctx.getString(R.string.time_format_minutes_ago), minutes);
            } else if (hours < 2) { // 1 hour ago
                timeToDisplay = ctx.getString(R.string.time_format_one_hour_ago);
            } else if (hours < 24) { // hours ago
                timeToDisplay = String.format(Locale.getDefault(), ctx.getString(R.string.time_format_hours_ago), hours);
            } else {
                Date commentDate = new Date(timeInSeconds * 1000);
                Calendar currentCalendarTime = Calendar.getInstance();
                currentCalendarTime.setTimeInMillis(currentTimeInSeconds * 1000);
                Calendar commentCalendarTime = Calendar.getInstance();
                commentCalendarTime.setTimeInMillis(timeInSeconds * 1000);

                // check if same year
                boolean isSameYear = currentCalendarTime.get(Calendar.YEAR) == commentCalendarTime.get(Calendar.YEAR);
                // check if same month
                boolean isSameMonth = currentCalendarTime.get(Calendar.MONTH) == commentCalendarTime.get(Calendar.MONTH);
                // check if yesterday - the calendar day before today, across month and year ends
                Calendar yesterdayCalendarTime = (Calendar) currentCalendarTime.clone();
                yesterdayCalendarTime.add(Calendar.DAY_OF_YEAR, -1);
                boolean isYesterday = yesterdayCalendarTime.get(Calendar.YEAR) == commentCalendarTime.get(Calendar.YEAR)
                        && yesterdayCalendarTime.get(Calendar.DAY_OF_YEAR) == commentCalendarTime.get(Calendar.DAY_OF_YEAR);
                if (isYesterday) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getDefault());
                    String formattedTime = sdf.format(commentDate);
                    timeToDisplay = String.format(Locale.getDefault(), ctx.getString(R.string.time_format_yesterday), formattedTime);
                } else {
                    SimpleDateFormat sdf;
                    if (!isSameYear) {
                        sdf = new SimpleDateFormat("yyyy MMM dd", Locale.getDefault());
                    } else {
                        if (!isSameMonth) {
                            sdf = new SimpleDateFormat("MMM dd", Locale.getDefault());
                        } else {
                            sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
                        }
                    }


                    sdf.setTimeZone(TimeZone.getDefault());
                    timeToDisplay = sdf.format(commentDate);
                }
            }
        } catch (Exception ignore) {
        }
        return timeToDisplay;
    }

    /**
     * made when need to have string(s) with mixed font under 1 textview
     * @param textParts the parts of the string to set the font for
     * @param textPartIndicesToChange which parts should be changed in font
     * @param fontFamily the name of the font family
     * @param typeFace bold etc
     * @return a spannable string with the selected parts in the font declared in [fontFamily]
     */
    public static SpannableString getMixedFontString(String[] textParts, int[] textPartIndicesToChange, String fontFamily, int typeFace) {
        String text = "";
        for (String textPart : textParts) {
            text += textPart;
        }
        SpannableString spannable = new SpannableString(text);
        try {
            if (!TextUtils.isEmpty(text)) {
                // change the font of each chosen part, which starts after the parts before it
                for (int textPartIndex : textPartIndicesToChange) {
                    if (textPartIndex < textParts.length) {
                        int letterIndex = 0;
                        for (int i = 0; i < textPartIndex; i++) {
                            letterIndex += textParts[i].length();
                        }
                        if (letterIndex >= 0) {
                            spannable.setSpan(new TypefaceSpan(fontFamily), letterIndex, letterIndex + textParts[textPartIndex].length(), 0);
                            spannable.setSpan(new StyleSpan(typeFace), letterIndex, letterIndex + textParts[textPartIndex].length(), 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spannable;
    }
}

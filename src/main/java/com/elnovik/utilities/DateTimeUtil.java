/*
 * Turns millisecond gaps into localized relative-time text from the application's string
 * resources, and measures elapsed time since a timestamp in minutes, hours, days or raw millis.
 * getBanTime and getFormatedTime reduce their input to a non-negative difference and pass it to
 * formatTime, which picks the largest unit the difference exceeds. formatTime and formatDuration
 * read resources through ElnoVikApplication.getinstance(), so that instance must exist before
 * either is called.
 */
package com.elnovik.utilities;

import android.content.res.Resources;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.elnovik.utilities.Constants.DAY_MILLIS;
import static com.elnovik.utilities.Constants.HOUR_MILLIS;
import static com.elnovik.utilities.Constants.MINUTE_MILLIS;
import static com.elnovik.utilities.Constants.SECOND_MILLIS;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class DateTimeUtil {

    /**
     * Formats the time left until timeMillis by moving the clock back by that gap, so
     * getFormatedTime measures it forward again. A ban ending 2 hours ahead gives diff 7,200,000
     * and an hours result; a past timeMillis clamps to 0 and shows 0 seconds.
     */
    public static String getBanTime(long timeMillis) {
        long currentTime = System.currentTimeMillis();
        long diff = Math.max(timeMillis - currentTime, 0); // handle negative diff times
        return DateTimeUtil.getFormatedTime(currentTime - diff);
    }

    public static String getFormatedTime(long timeMillis) {
        long timeDifference = System.currentTimeMillis() - timeMillis;
        // A future timestamp clamps to 0 and reads as 0 seconds rather than a negative count.
        timeDifference = Math.max(0, timeDifference); /// handle negative diff time
        return DateTimeUtil.formatTime(timeDifference);
    }
    public static String formatTime(long timeDifference) {
        String timeDiff;
        boolean isHebrewApp = ElnoVikApplication.isHebrewApp();
        Resources resources = ElnoVikApplication.getinstance().getResources();
        // Comparisons are strict and divisions truncate: exactly 3,600,000 ms shows 60 minutes,
        // exactly 60,000 ms shows 60 seconds, and 90,000,000 ms shows 1 day.
        if (timeDifference > Constants.DAY_MILLIS) {
            timeDiff = String.format(resources.getString(R.string.dayAgo), String.valueOf(timeDifference / Constants.DAY_MILLIS));
        } else if (timeDifference > Constants.HOUR_MILLIS) {
            // When isHebrewApp() is true, one and two hours get their own strings instead of the
            // numbered pattern; one minute is handled the same way below.
            if (isHebrewApp) {
                long diffInHours = timeDifference / Constants.HOUR_MILLIS;
                if (diffInHours == 1) {
                    timeDiff = resources.getString(R.string.hour);
                } else if (diffInHours == 2)
                    timeDiff = resources.getString(R.string.two_hours);
                else
                    timeDiff = String.format(resources.getString(R.string.hrAgo), String.valueOf(diffInHours));
            } else {
                timeDiff = String.format(resources.getString(R.string.hrAgo), String.valueOf(timeDifference / Constants.HOUR_MILLIS));
            }
        } else if (timeDifference > Constants.MINUTE_MILLIS) {
            if (isHebrewApp && (timeDifference / MINUTE_MILLIS == 1)) {
                timeDiff = resources.getString(R.string.minute);
            } else {
                timeDiff = String.format(resources.getString(R.string.minAgo), String.valueOf(timeDifference / Constants.MINUTE_MILLIS));
            }
        } else {
            timeDiff = String.format(resources.getString(R.string.secAgo), String.valueOf(timeDifference / SECOND_MILLIS));
        }
        return timeDiff;
    }

    public static String getFormattedDate(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Two-digit day, month and year separated by slashes, in the default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        return sdf.format(timestamp);
    }

    /**
     * Unlike getFormatedTime these do not clamp: a future timestamp gives a negative result.
     * Dividing by a double keeps fractions, so 90,000 ms is 1.5 minutes.
     */
    public static double minsSince(long timeStamp){
        long diff = System.currentTimeMillis() - timeStamp;
        return (diff / (double) MINUTE_MILLIS); // diff is in millis
    }

    public static double daysSince(long timeStamp) {
        long diff = System.currentTimeMillis() - timeStamp;
        return (diff/ (double)DAY_MILLIS); // diff is in millis
    }

    public static long millisSince(long timeStamp) {
        return System.currentTimeMillis() - timeStamp;
    }

    public static double hoursSince(long timeStamp) {
        long diff = System.currentTimeMillis() - timeStamp;
        return (diff/ (double)HOUR_MILLIS); // diff is in millis

    }

    /**
     * Splits a duration into whole days, hours and minutes, dropping seconds, and joins the
     * non-zero parts using the same patterns as formatTime. 93,780,000 ms gives 1 day, 2 hours and
     * 3 minutes. Under one minute, or negative, yields an empty string, and a result whose minutes
     * are 0 ends with a space.
     */
    public static String formatDuration(long duration) {
        Resources resources = ElnoVikApplication.getinstance().getResources();
        long days = MILLISECONDS.toDays(duration);
        duration -= DAYS.toMillis(days);
        long hours = MILLISECONDS.toHours(duration);

        duration -= HOURS.toMillis(hours);
        long minutes = MILLISECONDS.toMinutes(duration);

        StringBuilder sb = new StringBuilder(64);
        if (days > 0) {
            sb.append(resources.getString(R.string.dayAgo, String.valueOf(days)));
            sb.append(" ");
        }
        if (hours > 0) {
            sb.append(resources.getString(R.string.hrAgo, String.valueOf(hours)));
            sb.append(" ");
        }
        if (minutes > 0)
            sb.append(resources.getString(R.string.minAgo, String.valueOf(minutes)));

        return(sb.toString());
    }
}

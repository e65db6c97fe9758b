/*
 * Collects timestamped debug lines in a static in-memory buffer. Once it passes about a million
 * characters, the buffer is written to a text file in a newspaper folder on external storage
 * through FileUtils.saveFile. outputLog writes the buffer without emptying it, and log clears it
 * after the write.
 */
package com.talvetra.utils;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DebugUtils {
    private static final StringBuilder mLogBuilder = new StringBuilder();
    /**
     * The limit counts characters, not bytes.
     */
    private static final int MAX_LENGTH = 1024 * 1024;

    public static void log(String msg) {
        String log = "[" + getCurrentTime() + "]" + msg + "\n";

        mLogBuilder.append(log);

        if(mLogBuilder.length() > MAX_LENGTH) {
            outputLog();
            mLogBuilder.delete(0, mLogBuilder.length());
        }
    }

    public static void outputLog() {
        String dateString = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date().getTime());

        Calendar calendar = Calendar.getInstance();
        int hr = calendar.get(Calendar.HOUR);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        String timeStamp = "_" + dateString + "_" + hr + "_" + min + "_" + sec;
        // The file name carries the same date and time stamp pattern as getCurrentTime, and the
        // text is encoded with the platform default charset.
        FileUtils.saveFile(Environment.getExternalStorageDirectory().getPath() + "/newspaper/", "log" + timeStamp + ".txt", mLogBuilder.toString().getBytes());

    }

    public static String getCurrentTime() {
        String dateString = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date().getTime());

        Calendar calendar = Calendar.getInstance();
        // Calendar.HOUR is the 12-hour value from 0 to 11, and no field is zero-padded, so 9:05:03
        // appears as 9_5_3.
        int hr = calendar.get(Calendar.HOUR);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        String timeStamp = dateString + "_" + hr + "_" + min + "_" + sec;
        return timeStamp;
    }
}

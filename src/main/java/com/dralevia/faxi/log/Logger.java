/*
 * Static logging facade: each public method reaches appendLog, which writes a timestamped line to
 * faxiLog.txt in the external storage's Android/data/com.dralevia.faxi folder, and also sends the
 * text to AndroidLogger. Two-argument forms prefix the class name as "Name: message" and then hand
 * off to the one-argument forms. appendLog creates the folder and file when they are missing, and
 * once the file grows past 2560 KB it trims the file to about its newer half before appending. I/O
 * failures are printed and swallowed.
 */
package com.dralevia.faxi.log;

import android.os.Environment;

import com.dralevia.faxi.log.logentries.logger.AndroidLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Logs messages to a file on external storage and to LogEntries.
 */
public final class Logger {

    private static final String LOG_TAG = "faxi";
    private static final boolean DEBUG = false;

    private Logger() {
    }

    /**
     * Opens, writes and closes the file on every call instead of keeping a handle open between
     * calls.
     */
    private static void appendLog(String text) {
        // Locale.ROOT keeps the timestamp format the same whatever the device language is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss", Locale.ROOT);
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime()) + ": " + text;

        File logFile = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.dralevia.faxi/faxiLog.txt");
        // The folders are made before createNewFile, because creating the file fails when its
        // folder is missing; a failure here is only printed.
        if (!logFile.exists()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.dralevia.faxi");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Above 2560 KB, keep only the second half of the file
            String sizeLength = String.valueOf(logFile.length() / 1024);
            if (Integer.parseInt(sizeLength) > 2560) {
                BufferedReader br = new BufferedReader(new FileReader(logFile));

                StringBuilder sb = new StringBuilder();
                try {
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append("\n");
                        line = br.readLine();
                    }
                } finally {
                    br.close();
                }
                String fileContent = sb.toString();
                // Every line was rebuilt with a trailing "\n", so the text ends in a newline and
                // this search from the midpoint always finds one. The kept part starts at that
                // newline, so no line is split in two.
                int newContentIndexStartsNext = fileContent.indexOf('\n', fileContent.length() / 2);
                String newContent = fileContent.substring(newContentIndexStartsNext);

                // The file is recreated empty and the kept half is written back; the new entry is
                // then appended below it by the writer that follows.
                logFile.delete();
                logFile.createNewFile();

                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                try {
                    buf.append(newContent);
                    buf.newLine();
                } finally {
                    buf.close();
                }
            }

            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(currentDateandTime);
                buf.newLine();
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void error(String message, Throwable throwable) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void error(String message) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void error(String className, String message) {
        // For example, ("Main", "boom") becomes "Main: boom".
        error(String.format(Locale.getDefault(), "%s: %s", className, message));
    }

    public static void e(String className, String message) {
        error(String.format(Locale.getDefault(), "%s: %s", className, message));
    }

    public static void e(String className, String message, Throwable throwable) {
        error(String.format(Locale.getDefault(), "%s: %s", className, message), throwable);
    }

    public static void debug(String className, String message) {
        debug(String.format(Locale.getDefault(), "%s: %s", className, message));
    }

    public static void d(String message) {
        debug(message);
        appendLog(message);
    }

    public static void d(String className, String message) {
        debug(String.format(Locale.getDefault(), "%s: %s", className, message));
    }

    public static void debug(String message) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void warning(String message) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void warning(String message, Throwable throwable) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void verbose(String message) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void verbose(String message, Throwable throwable) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void info(String message) {
        appendLog(message);
        logToLogentries(message);
    }

    public static void info(String className, String message) {
        info(String.format(Locale.getDefault(), "%s: %s", className, message));
    }

    public static void i(String className, String message) {
        info(String.format(Locale.getDefault(), "%s: %s", className, message));
    }

    public static void info(String message, Throwable throwable) {
        appendLog(message);
        logToLogentries(message);
    }

    /**
     * Catches every Exception, so a failure in AndroidLogger never reaches the caller; each path
     * has already written the file entry before this runs.
     */
    private static void logToLogentries(String message) {
        try {
            AndroidLogger androidLogger = AndroidLogger.getInstance();
            androidLogger.log(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

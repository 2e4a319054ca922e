/*
 * Appends timestamped lines to one text file per day in a "CI" folder under the shared Documents
 * directory. Before each write it deletes the file dated exactly seven days earlier. All writes
 * share one lock, and I/O errors are dropped silently.
 */
package org.apache.cordova.dialogs;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DebugLogger {

	/**
	 * This formatter is shared but only used inside the lock, which matters because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat DateFormat = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm:ss.SSS", Locale.US);
	public static Object mLock = new Object();
	public static String FileName = "";

	public static void WriteToFile(String text) {
		WriteToFile(text, true);
	}

	/**
	 * Passing append as false truncates today's file so it holds only this line.
	 */
	public static void WriteToFile(String text, boolean append) {
		synchronized (mLock) {

			File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			File appDir = new File(docDir, "CI");
			appDir.mkdirs();
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

			String dt = dayFormat.format(new Date());
			Date previousdt = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(previousdt);
			// Only the file from exactly seven days back is removed, so a file from eight or more
			// days back that was missed on an idle day stays forever.
			c.add(Calendar.DATE, -7);

			previousdt = c.getTime();
			String previousdate = dayFormat.format(previousdt);
			File previouslogFile = new File(appDir, "AavamAd_" + previousdate + ".txt");

			if (previouslogFile.exists())
				previouslogFile.delete();
			File logFile = new File(appDir, "AavamAd_" + dt + ".txt");
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
				}
			}
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
						append))) {
				buf.append(DateFormat.format(new Date()) + " " + text);
				buf.newLine();
			} catch (IOException e) {
			}
		}
	}
}

/*
 * Checks DebugLogger's file of the day in Documents/CI, the file AppHost.log reads. Each
 * WriteToFile appends a line of date, time with milliseconds and the message. A write deletes the
 * file dated seven days earlier. WriteToFile with false leaves only the new line.
 */
package org.apache.cordova.dialogs;

import static com.SYDEBEX.AavamAdvisor.AppHost.log;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {
    @Test
    public void appendsTimestampedLinesToTheDaysFileAndDeletesTheFileOfSevenDaysBefore() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "CI");
        dir.mkdirs();
        Calendar day = Calendar.getInstance();
        // Seven calendar days back, named the way the day's file is.
        day.add(Calendar.DATE, -7);
        File weekOld = new File(dir, "AavamAd_" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.getTime()) + ".txt");
        weekOld.createNewFile();

        DebugLogger.WriteToFile("first");
        DebugLogger.WriteToFile("second");
        assertTrue(log().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} first\\R"
                + "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} second\\R"));
        assertFalse(weekOld.exists());

        DebugLogger.WriteToFile("third", false);
        // matches covers the whole text, so the file now holds the third line alone.
        assertTrue(log().matches("[-\\d :.]+ third\\R"));
    }
}

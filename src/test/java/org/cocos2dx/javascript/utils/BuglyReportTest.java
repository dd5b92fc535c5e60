/*
 * Sends a report through JniUtil.buglyReport and waits for Bugly to write it into its own SQLite
 * database, then looks for the marker text there. Bugly writes on its own schedule, so the test
 * polls instead of checking once.
 */
package org.cocos2dx.javascript.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Games;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Bugly keeps its store where it was first started in the process, so this test has a class (and,
 * with surefire's reuseForks=false, a process) of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BuglyReportTest {

    @Test
    public void buglyReportIsStoredByBugly() throws Exception {
        AppActivity game = Games.start();
        JniUtil.buglyReport("title", "report-marker-1234");
        File db = game.getDatabasePath("bugly_db_");
        // Up to 100 tries with 100 ms sleeps, about ten seconds in all. The main looper is idled
        // each time, so work Bugly posts there also runs.
        for (int i = 0; i < 100 && !stored(db, "report-marker-1234"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Checked once more after the loop, so a timeout fails with a plain assertion.
        assertTrue(stored(db, "report-marker-1234"));
    }

    /**
     * Looks in every row of t_cr for a blob column that contains the text. Decoding as ISO-8859-1
     * maps each byte to one char, so an ASCII marker is found even when other bytes of the blob
     * are not valid text. Returns false while the file or table is not there yet.
     */
    private static boolean stored(File db, String message) {
        if (!db.exists()) {
            return false;
        }
        // Opened read-only and closed after every try.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = sql.rawQuery("SELECT * FROM t_cr", null)) {
            while (rows.moveToNext()) {
                for (int c = 0; c < rows.getColumnCount(); c++) {
                    if (rows.getType(c) == Cursor.FIELD_TYPE_BLOB
                            && new String(rows.getBlob(c), StandardCharsets.ISO_8859_1).contains(message)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            // the table is not made yet
        }
        return false;
    }
}

/*
 * Builds a version 1 database file by hand, with a different ALLERGIES layout and an extra
 * OLD_ONLY table. It then lets DatabaseHelper open that file with a write. Reopening the file
 * read-only, the test expects version 3 and exactly the eight current tables, with OLD_ONLY gone.
 */
package com.melmelor.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void version1FileOpensAsVersion3WithEveryTable() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // The file is deleted first so openOrCreateDatabase starts empty. The parent directory is
        // created because it may not exist yet in a fresh test environment.
        context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE 'ALLERGIES' ('_id' INTEGER PRIMARY KEY, 'OLD' TEXT)");
        old.execSQL("CREATE TABLE 'OLD_ONLY' ('X' TEXT)");
        old.setVersion(1);
        old.close();

        // The first write through the helper opens the version 1 file, and the insert into
        // ALLERGIES must then succeed with the helper's layout.
        new DatabaseHelper(context).replaceAllAllergies(new ArrayList<>(Arrays.asList("nuts")));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, db.getVersion());
        TreeSet<String> tables = new TreeSet<>();
        // android_metadata is left out because the Android framework adds it to the databases it
        // opens.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'android_metadata'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        db.close();
        // The TreeSet sorts the names, so the comparison does not depend on the order
        // sqlite_master returns them in.
        assertEquals("[ALLERGIES, CONTRACT, GGROUP, HEALTH_INFO, HEALTH_MEDICAL, SMS_SOS, USER, USER_BEACONS]", tables.toString());
    }
}

package com.melmelor.database.upgrade;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * Base of the migration steps. Older schemas hold nothing that must survive the upgrade (the user,
 * lists, contracts and groups come back from the server), so a step drops what the old version
 * had and UpgradeHelper.onUpgrade's onCreate then builds the current schema.
 */
public abstract class MigrationImplementation implements Migration {

    private static final String TAG = MigrationImplementation.class.getSimpleName();

    /**
     * Drops every table of the old version, whatever its name. Android's own android_metadata and
     * SQLite's internal tables stay.
     */
    protected void prepareMigration(SQLiteDatabase db, int earlierVersion) {
        ArrayList<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name <> ? AND name NOT LIKE ?",
                new String[]{"table", "android_metadata", "sqlite_%"});
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String table : tables) {
            Log.i(TAG, "Version " + earlierVersion + " -> " + getMigratedVersion() + ": dropping table " + table);
            // A table name can't be a parameter: it is quoted as an identifier instead.
            db.execSQL("DROP TABLE IF EXISTS \"" + table.replace("\"", "\"\"") + "\"");
        }
    }
}

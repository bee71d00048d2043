package com.melmelor.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

/**
 * One step of the schema upgrade, from getTargetVersion() to getMigratedVersion().
 */
public interface Migration {

    /** The schema version the database has after this step. */
    int getMigratedVersion();

    /** The schema version this step starts from. */
    int getTargetVersion();

    /** The step that must run before this one, or null when there is none. */
    Migration getPreviousMigration();

    /**
     * Brings db, now at earlierVersion, to getMigratedVersion() and answers that version.
     */
    int applyMigration(SQLiteDatabase db, int earlierVersion);
}

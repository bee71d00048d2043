/*
 * Migration step reporting version 2 as its result and 1 as its target, with no previous step. It
 * calls the inherited prepareMigration, then returns 2.
 */
package com.melmelor.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

public class MigrateV1ToV2 extends MigrationImplementation {
	
	@Override
	public int getMigratedVersion() {
		return 2;
	}
	
	@Override
	public int getTargetVersion() {
		return 1;
	}
	
	@Override
	public Migration getPreviousMigration() {
		return null;
	}
	
	@Override
	public int applyMigration(SQLiteDatabase db, int earlierVersion) {
		
		prepareMigration(db, earlierVersion);
	
		return getMigratedVersion();
	}

}

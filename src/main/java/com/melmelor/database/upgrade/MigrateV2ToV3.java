/*
 * Migration step reporting version 3 as its result and 2 as its target, with no previous step. It
 * calls the inherited prepareMigration, then returns 3.
 */
package com.melmelor.database.upgrade;

import android.database.sqlite.SQLiteDatabase;

public class MigrateV2ToV3 extends MigrationImplementation {
	
	@Override
	public int getMigratedVersion() {
		return 3;
	}
	
	@Override
	public int getTargetVersion() {
		return 2;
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

/*
 * Maps HealthMedical objects, each a row id and an optional name, to the HEALTH_MEDICAL table for
 * greenDAO. It creates and drops the table, binds the two fields to statements and rebuilds
 * entities from cursors. Property ordinals, column order, bind indices and cursor offsets must
 * stay in step.
 */
package com.melmelor.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "HEALTH_MEDICAL" (one entry of the user's medical history list).
 */
public class HealthMedicalDao extends AbstractDao<HealthMedical, Long> {

    public static final String TABLENAME = "HEALTH_MEDICAL";

    /**
     * Properties of entity HealthMedical.<br/>
     * Ordinals are the column positions used as cursor offsets; keep them in step with createTable.
     */
    public static class Properties {
        /**
         * The true flag marks this as the primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }


    public HealthMedicalDao(DaoConfig config) {
        super(config);
    }

    public HealthMedicalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY is SQLite's rowid, so an insert with no id gets one assigned;
        // NAME has no NOT NULL, matching the nullable String.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HealthMedical entity) {
        // Null values stay unbound, which SQLite reads as NULL.
        stmt.clearBindings();

        // Bind indices are ordinal plus one, so the id binds at 1 and the name at 2.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, and the key is the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public HealthMedical readEntity(Cursor cursor, int offset) {
        HealthMedical entity = new HealthMedical();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, HealthMedical entity, int offset) {
        // isNull is checked first so that an SQL NULL name comes back as null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(HealthMedical entity, long rowId) {
        // Writes the generated rowid into the entity so that later updates and deletes can find
        // the row by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(HealthMedical entity) {
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // true lets the base class modify existing instances, such as setting the key after an
        // insert.
        return true;
    }

}

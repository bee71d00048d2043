/*
 * Maps SmsSos entities to and from the SMS_SOS table for greenDAO's AbstractDao, which makes the
 * calls. createTable and dropTable build or remove the table. bindValues fills a compiled insert
 * or update statement from an entity, and readKey and the readEntity pair turn a cursor row back
 * into an entity. Column position ties these together: Properties ordinal n is cursor offset n in
 * the read methods and bind index n + 1 in bindValues, and CREATE TABLE lists the columns in that
 * same order. After an insert, updateKeyAfterInsert writes the new row id into the entity.
 */
package com.melmelor.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SMS_SOS" (one receiver of the SOS text message (name, phone prefix and number)
 * with the message it is sent).
 */
public class SmsSosDao extends AbstractDao<SmsSos, Long> {

    /**
     * Used by both createTable and dropTable, where it is wrapped in single quotes as the table
     * identifier.
     */
    public static final String TABLENAME = "SMS_SOS";

    /**
     * Properties of entity SmsSos.<br/>
     * Ordinals are the column positions used as cursor offsets; keep them in step with createTable.
     */
    public static class Properties {
        /**
         * The only column flagged as the key (the true argument); "_id" is declared INTEGER
         * PRIMARY KEY, so it is SQLite's rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PhonePrefix = new Property(2, String.class, "phonePrefix", false, "PHONE_PREFIX");
        public final static Property Phone = new Property(3, String.class, "phone", false, "PHONE");
        public final static Property Message = new Property(4, String.class, "message", false, "MESSAGE");
    }


    /**
     * Builds the DAO without a session; the two-argument form below also passes the DaoSession on
     * to the base class.
     */
    public SmsSosDao(DaoConfig config) {
        super(config);
    }

    public SmsSosDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing SMS_SOS table is left as it is and its columns are
        // not checked against the list below.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT ," + // 1: name
                "'PHONE_PREFIX' TEXT ," + // 2: phonePrefix
                "'PHONE' TEXT ," + // 3: phone
                "'MESSAGE' TEXT);"); // 4: message
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * Runs before each insert or update. The compiled statement is reused between entities, so
     * clearBindings is needed, or a null field would keep the value bound for the previous entity.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, SmsSos entity) {
        // Null values stay unbound, which SQLite reads as NULL.
        stmt.clearBindings();

        // Bind indexes are one-based, one above the Properties ordinal: id binds at 1 and message
        // at 5. An unbound id lets SQLite choose a new rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String phonePrefix = entity.getPhonePrefix();
        if (phonePrefix != null) {
            stmt.bindString(3, phonePrefix);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(4, phone);
        }

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(5, message);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the column where this entity starts in the row, 0 for a plain query on this
        // table; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SmsSos readEntity(Cursor cursor, int offset) {
        SmsSos entity = new SmsSos();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SmsSos entity, int offset) {
        // Every column is checked with isNull first, so a NULL text column becomes a null field
        // rather than a value read from the cursor.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhonePrefix(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SmsSos entity, long rowId) {
        // rowId is the id SQLite reports for the inserted row, which is the _id value because _id
        // is the rowid alias.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(SmsSos entity) {
        // A null entity gives a null key instead of a NullPointerException.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}

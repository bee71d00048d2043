/*
 * Maps GGroup objects to the GGROUP table for greenDAO's AbstractDao. It creates and drops the
 * table, binds an entity's fields to insert or update statements, and rebuilds entities from query
 * cursors. The Properties ordinals, the column order in createTable, the bind indices in
 * bindValues and the cursor offsets in readEntity all describe the same twenty columns, so adding
 * or moving a column means changing all four together. The key is the local row id, which the base
 * class writes back into the entity after an insert.
 */
package com.melmelor.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GGROUP" (a location group).
 */
public class GGroupDao extends AbstractDao<GGroup, Long> {

    /**
     * Quoted in the generated SQL, so the name is used as a literal identifier.
     */
    public static final String TABLENAME = "GGROUP";

    /**
     * Properties of entity GGroup.<br/>
     * Ordinals are the column positions used as cursor offsets; keep them in step with createTable.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key, and its column is _id, the name Android cursor
         * adapters expect.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IdGGroup = new Property(1, Integer.class, "idGGroup", false, "ID_GGROUP");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property State = new Property(3, Integer.class, "state", false, "STATE");
        public final static Property IdAdmin = new Property(4, String.class, "idAdmin", false, "ID_ADMIN");
        /**
         * int.class, not Integer.class, matches the primitive field and the NOT NULL column; the
         * same holds for the two timestamps and userNotConnectivity.
         */
        public final static Property PositionType = new Property(5, int.class, "positionType", false, "POSITION_TYPE");
        public final static Property TimestampIni = new Property(6, long.class, "timestampIni", false, "TIMESTAMP_INI");
        public final static Property TimestampEnd = new Property(7, long.class, "timestampEnd", false, "TIMESTAMP_END");
        public final static Property RepeatMonday = new Property(8, Boolean.class, "repeatMonday", false, "REPEAT_MONDAY");
        public final static Property RepeatTuesday = new Property(9, Boolean.class, "repeatTuesday", false, "REPEAT_TUESDAY");
        public final static Property RepeatWednesday = new Property(10, Boolean.class, "repeatWednesday", false, "REPEAT_WEDNESDAY");
        public final static Property RepeatThursday = new Property(11, Boolean.class, "repeatThursday", false, "REPEAT_THURSDAY");
        public final static Property RepeatFriday = new Property(12, Boolean.class, "repeatFriday", false, "REPEAT_FRIDAY");
        public final static Property RepeatSaturday = new Property(13, Boolean.class, "repeatSaturday", false, "REPEAT_SATURDAY");
        public final static Property RepeatSunday = new Property(14, Boolean.class, "repeatSunday", false, "REPEAT_SUNDAY");
        public final static Property LatitudePosition = new Property(15, Double.class, "latitudePosition", false, "LATITUDE_POSITION");
        public final static Property LongitudePosition = new Property(16, Double.class, "longitudePosition", false, "LONGITUDE_POSITION");
        public final static Property ActionRange = new Property(17, Integer.class, "actionRange", false, "ACTION_RANGE");
        public final static Property UserNotRange = new Property(18, Boolean.class, "userNotRange", false, "USER_NOT_RANGE");
        public final static Property UserNotConnectivity = new Property(19, boolean.class, "userNotConnectivity", false, "USER_NOT_CONNECTIVITY");
    }


    /**
     * Builds a DAO with no session; DaoSession uses the two-argument constructor instead.
     */
    public GGroupDao(DaoConfig config) {
        super(config);
    }

    public GGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left as it is, and the statement does
        // nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes the column SQLite's rowid, so an insert that leaves it
        // unbound gets the next free id; Boolean fields are stored as INTEGER 0 or 1, and the four
        // NOT NULL columns match the primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_GGROUP' INTEGER ," + // 1: idGGroup
                "'NAME' TEXT ," + // 2: name
                "'STATE' INTEGER ," + // 3: state
                "'ID_ADMIN' TEXT ," + // 4: idAdmin
                "'POSITION_TYPE' INTEGER NOT NULL ," + // 5: positionType
                "'TIMESTAMP_INI' INTEGER NOT NULL ," + // 6: timestampIni
                "'TIMESTAMP_END' INTEGER NOT NULL ," + // 7: timestampEnd
                "'REPEAT_MONDAY' INTEGER ," + // 8: repeatMonday
                "'REPEAT_TUESDAY' INTEGER ," + // 9: repeatTuesday
                "'REPEAT_WEDNESDAY' INTEGER ," + // 10: repeatWednesday
                "'REPEAT_THURSDAY' INTEGER ," + // 11: repeatThursday
                "'REPEAT_FRIDAY' INTEGER ," + // 12: repeatFriday
                "'REPEAT_SATURDAY' INTEGER ," + // 13: repeatSaturday
                "'REPEAT_SUNDAY' INTEGER ," + // 14: repeatSunday
                "'LATITUDE_POSITION' REAL ," + // 15: latitudePosition
                "'LONGITUDE_POSITION' REAL ," + // 16: longitudePosition
                "'ACTION_RANGE' INTEGER ," + // 17: actionRange
                "'USER_NOT_RANGE' INTEGER ," + // 18: userNotRange
                "'USER_NOT_CONNECTIVITY' INTEGER NOT NULL);"); // 19: userNotConnectivity
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS the statement throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * Binds each column at its ordinal plus one, because SQLiteStatement indices start at 1; for
     * example RepeatMonday, ordinal 8, binds at 9, and UserNotConnectivity, ordinal 19, at 20.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, GGroup entity) {
        // Null values stay unbound, which SQLite reads as NULL.
        stmt.clearBindings();

        // Leaving the id unbound on insert is what makes SQLite assign the rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer idGGroup = entity.getIdGGroup();
        if (idGGroup != null) {
            stmt.bindLong(2, idGGroup);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(4, state);
        }

        String idAdmin = entity.getIdAdmin();
        if (idAdmin != null) {
            stmt.bindString(5, idAdmin);
        }

        // Primitive fields are bound without a check, so a positionType or timestamp that was
        // never set is written as 0.
        stmt.bindLong(6, entity.getPositionType());

        stmt.bindLong(7, entity.getTimestampIni());

        stmt.bindLong(8, entity.getTimestampEnd());

        Boolean repeatMonday = entity.getRepeatMonday();
        if (repeatMonday != null) {
            // true is stored as 1 and false as 0, keeping an unset flag apart from false.
            stmt.bindLong(9, repeatMonday ? 1L: 0L);
        }

        Boolean repeatTuesday = entity.getRepeatTuesday();
        if (repeatTuesday != null) {
            stmt.bindLong(10, repeatTuesday ? 1L: 0L);
        }

        Boolean repeatWednesday = entity.getRepeatWednesday();
        if (repeatWednesday != null) {
            stmt.bindLong(11, repeatWednesday ? 1L: 0L);
        }

        Boolean repeatThursday = entity.getRepeatThursday();
        if (repeatThursday != null) {
            stmt.bindLong(12, repeatThursday ? 1L: 0L);
        }

        Boolean repeatFriday = entity.getRepeatFriday();
        if (repeatFriday != null) {
            stmt.bindLong(13, repeatFriday ? 1L: 0L);
        }

        Boolean repeatSaturday = entity.getRepeatSaturday();
        if (repeatSaturday != null) {
            stmt.bindLong(14, repeatSaturday ? 1L: 0L);
        }

        Boolean repeatSunday = entity.getRepeatSunday();
        if (repeatSunday != null) {
            stmt.bindLong(15, repeatSunday ? 1L: 0L);
        }

        Double latitudePosition = entity.getLatitudePosition();
        if (latitudePosition != null) {
            stmt.bindDouble(16, latitudePosition);
        }

        Double longitudePosition = entity.getLongitudePosition();
        if (longitudePosition != null) {
            stmt.bindDouble(17, longitudePosition);
        }

        Integer actionRange = entity.getActionRange();
        if (actionRange != null) {
            stmt.bindLong(18, actionRange);
        }

        Boolean userNotRange = entity.getUserNotRange();
        if (userNotRange != null) {
            stmt.bindLong(19, userNotRange ? 1L: 0L);
        }

        // Always bound, because the column is NOT NULL; false is written as 0.
        stmt.bindLong(20, entity.getUserNotConnectivity() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns; offset lets callers read an entity whose
        // columns start later in a wider cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public GGroup readEntity(Cursor cursor, int offset) {
        // Creates an empty instance and fills it through the three-argument overload, so both read
        // paths share one column mapping.
        GGroup entity = new GGroup();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GGroup entity, int offset) {
        // Nullable columns are checked with isNull first because getLong and getInt cannot return
        // null; the check turns SQL NULL back into null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdGGroup(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setState(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIdAdmin(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // These three columns are NOT NULL, so they are read without a null check.
        entity.setPositionType(cursor.getInt(offset + 5));
        entity.setTimestampIni(cursor.getLong(offset + 6));
        entity.setTimestampEnd(cursor.getLong(offset + 7));
        // Any nonzero stored value reads as true: a stored 1 gives true, 0 gives false and NULL
        // gives null.
        entity.setRepeatMonday(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setRepeatTuesday(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setRepeatWednesday(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setRepeatThursday(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setRepeatFriday(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setRepeatSaturday(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setRepeatSunday(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setLatitudePosition(cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15));
        entity.setLongitudePosition(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setActionRange(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setUserNotRange(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        // Read straight into a primitive boolean, matching the NOT NULL column.
        entity.setUserNotConnectivity(cursor.getShort(offset + 19) != 0);
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GGroup entity, long rowId) {
        // rowId is the id of the newly inserted row; writing it back lets later update and delete
        // calls find the row by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(GGroup entity) {
        // Returns null both for a null entity and for one that has not been inserted.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class change existing GGroup instances, for example writing
        // the new key back after insert.
        return true;
    }

}

/*
 * Maps Contract objects to the CONTRACT table for greenDAO's AbstractDao, which calls these hooks.
 * createTable and dropTable manage the schema, bindValues writes an entity into a prepared insert
 * or update, readEntity and readKey rebuild an entity from a cursor, and updateKeyAfterInsert
 * stores the new row id. Three numberings must stay aligned: the Properties ordinals, the column
 * order in createTable and the cursor offsets in readEntity. Each bind index is the ordinal plus
 * one.
 */
package com.melmelor.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CONTRACT" (a contract of the user).
 */
public class ContractDao extends AbstractDao<Contract, Long> {

    /**
     * Quoted inside createTable and dropTable.
     */
    public static final String TABLENAME = "CONTRACT";

    /**
     * Properties of entity Contract.<br/>
     * Ordinals are the column positions used as cursor offsets; keep them in step with createTable.
     */
    public static class Properties {
        /**
         * Ordinal 0. The true flag marks "_id" as the primary key, which readKey reads and getKey
         * returns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property ContractId = new Property(2, String.class, "contract_id", false, "CONTRACT_ID");
        public final static Property Country = new Property(3, String.class, "country", false, "COUNTRY");
        /**
         * DATE_INI and DATE_END are plain INTEGER columns. DatabaseHelper.getContractsActive
         * filters them with isNull, le and ge against the current time in ms.
         */
        public final static Property DateIni = new Property(4, Long.class, "dateIni", false, "DATE_INI");
        public final static Property DateEnd = new Property(5, Long.class, "dateEnd", false, "DATE_END");
        public final static Property NameCollective = new Property(6, String.class, "nameCollective", false, "NAME_COLLECTIVE");
        /**
         * DatabaseHelper.getContractsActive matches this property with eq(1).
         */
        public final static Property State = new Property(7, Integer.class, "state", false, "STATE");
        public final static Property ExtraCentral = new Property(8, String.class, "extraCentral", false, "EXTRA_CENTRAL");
        public final static Property ExtraCompany = new Property(9, String.class, "extraCompany", false, "EXTRA_COMPANY");
        public final static Property ExtraPromotionalCode = new Property(10, String.class, "extraPromotionalCode", false, "EXTRA_PROMOTIONAL_CODE");
        public final static Property AddressAccomodationCity = new Property(11, String.class, "addressAccomodationCity", false, "ADDRESS_ACCOMODATION_CITY");
        public final static Property AddressAccomodationStreet = new Property(12, String.class, "addressAccomodationStreet", false, "ADDRESS_ACCOMODATION_STREET");
        public final static Property AddressAccomodationPostalCode = new Property(13, String.class, "addressAccomodationPostalCode", false, "ADDRESS_ACCOMODATION_POSTAL_CODE");
        public final static Property AddressAccomodationLadder = new Property(14, String.class, "addressAccomodationLadder", false, "ADDRESS_ACCOMODATION_LADDER");
        public final static Property AddressAccomodationFloor = new Property(15, String.class, "addressAccomodationFloor", false, "ADDRESS_ACCOMODATION_FLOOR");
        public final static Property AddressAccomodationDoor = new Property(16, String.class, "addressAccomodationDoor", false, "ADDRESS_ACCOMODATION_DOOR");
    }


    public ContractDao(DaoConfig config) {
        super(config);
    }

    public ContractDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing on a database that already has the
        // table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are declared in ordinal order 0 to 16, and none is NOT NULL, so every column
        // except _id can hold NULL. A new column must go here, in Properties, in bindValues and in
        // readEntity, at the same position in each.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TYPE' INTEGER ," + // 1: type
                "'CONTRACT_ID' TEXT ," + // 2: contract_id
                "'COUNTRY' TEXT ," + // 3: country
                "'DATE_INI' INTEGER ," + // 4: dateIni
                "'DATE_END' INTEGER ," + // 5: dateEnd
                "'NAME_COLLECTIVE' TEXT ," + // 6: nameCollective
                "'STATE' INTEGER ," + // 7: state
                "'EXTRA_CENTRAL' TEXT ," + // 8: extraCentral
                "'EXTRA_COMPANY' TEXT ," + // 9: extraCompany
                "'EXTRA_PROMOTIONAL_CODE' TEXT ," + // 10: extraPromotionalCode
                "'ADDRESS_ACCOMODATION_CITY' TEXT ," + // 11: addressAccomodationCity
                "'ADDRESS_ACCOMODATION_STREET' TEXT ," + // 12: addressAccomodationStreet
                "'ADDRESS_ACCOMODATION_POSTAL_CODE' TEXT ," + // 13: addressAccomodationPostalCode
                "'ADDRESS_ACCOMODATION_LADDER' TEXT ," + // 14: addressAccomodationLadder
                "'ADDRESS_ACCOMODATION_FLOOR' TEXT ," + // 15: addressAccomodationFloor
                "'ADDRESS_ACCOMODATION_DOOR' TEXT);"); // 16: addressAccomodationDoor
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, the drop fails with an SQLException when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * Bind indexes start at 1, one above the ordinal: state, at ordinal 7, is bound at 8.
     * clearBindings comes first because a statement keeps its earlier bindings. Without it, a null
     * field would carry the previous entity's value.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Contract entity) {
        // Null values stay unbound, which SQLite reads as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // With no id, _id is left NULL and SQLite's INTEGER PRIMARY KEY assigns a new rowid, for
        // example 6 when the highest existing one is 5.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer type = entity.getType();
        if (type != null) {
            // Integer values widen to long for bindLong; readEntity narrows them back with getInt.
            stmt.bindLong(2, type);
        }

        String contract_id = entity.getContract_id();
        if (contract_id != null) {
            stmt.bindString(3, contract_id);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(4, country);
        }

        Long dateIni = entity.getDateIni();
        if (dateIni != null) {
            stmt.bindLong(5, dateIni);
        }

        Long dateEnd = entity.getDateEnd();
        if (dateEnd != null) {
            stmt.bindLong(6, dateEnd);
        }

        String nameCollective = entity.getNameCollective();
        if (nameCollective != null) {
            stmt.bindString(7, nameCollective);
        }

        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(8, state);
        }

        String extraCentral = entity.getExtraCentral();
        if (extraCentral != null) {
            stmt.bindString(9, extraCentral);
        }

        String extraCompany = entity.getExtraCompany();
        if (extraCompany != null) {
            stmt.bindString(10, extraCompany);
        }

        String extraPromotionalCode = entity.getExtraPromotionalCode();
        if (extraPromotionalCode != null) {
            stmt.bindString(11, extraPromotionalCode);
        }

        String addressAccomodationCity = entity.getAddressAccomodationCity();
        if (addressAccomodationCity != null) {
            stmt.bindString(12, addressAccomodationCity);
        }

        String addressAccomodationStreet = entity.getAddressAccomodationStreet();
        if (addressAccomodationStreet != null) {
            stmt.bindString(13, addressAccomodationStreet);
        }

        String addressAccomodationPostalCode = entity.getAddressAccomodationPostalCode();
        if (addressAccomodationPostalCode != null) {
            stmt.bindString(14, addressAccomodationPostalCode);
        }

        String addressAccomodationLadder = entity.getAddressAccomodationLadder();
        if (addressAccomodationLadder != null) {
            stmt.bindString(15, addressAccomodationLadder);
        }

        String addressAccomodationFloor = entity.getAddressAccomodationFloor();
        if (addressAccomodationFloor != null) {
            stmt.bindString(16, addressAccomodationFloor);
        }

        String addressAccomodationDoor = entity.getAddressAccomodationDoor();
        if (addressAccomodationDoor != null) {
            stmt.bindString(17, addressAccomodationDoor);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor (0 for a plain query). The key
        // is the column at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Contract readEntity(Cursor cursor, int offset) {
        // Builds an empty Contract and fills it through the three-argument readEntity.
        Contract entity = new Contract();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contract entity, int offset) {
        // getLong and getInt return primitives, which cannot be null. The isNull checks keep a
        // NULL column as null; without them an open DATE_INI would come back as a number and a
        // missing STATE would read as a value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setContract_id(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCountry(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDateIni(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDateEnd(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setNameCollective(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setExtraCentral(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setExtraCompany(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setExtraPromotionalCode(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAddressAccomodationCity(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAddressAccomodationStreet(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAddressAccomodationPostalCode(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAddressAccomodationLadder(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAddressAccomodationFloor(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAddressAccomodationDoor(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Contract entity, long rowId) {
        // rowId is the id SQLite gave the new row. Writing it into the entity lets later update or
        // delete by key find that row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Contract entity) {
        // A null entity gives a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that Contract rows may be updated in place, using bindValues and the
        // key.
        return true;
    }

}

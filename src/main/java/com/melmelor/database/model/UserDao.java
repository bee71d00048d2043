/*
 * Maps User profiles to the 38-column USER table for greenDAO's AbstractDao, which calls these
 * methods. createTable and dropTable manage the table. bindValues copies an entity's fields into a
 * compiled insert or update statement. readKey and the two readEntity methods copy a cursor row
 * back into a User. The same column order holds everywhere: Properties ordinal n is cursor offset
 * n, bind index n + 1 and the n-th column in CREATE TABLE, so a column added in one place has to
 * be added at the same position in all four. Height and weight are the only NOT NULL columns and
 * are handled without null checks.
 */
package com.melmelor.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER" (the signed-in user's profile (at most one row)).
 */
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Used by both DDL methods, where it is wrapped in single quotes as the table identifier.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Ordinals are the column positions used as cursor offsets; keep them in step with createTable.
     */
    public static class Properties {
        /**
         * Ordinals run from 0 to 37 with no gaps, 38 columns in all, matching bind indexes 1 to 38
         * and cursor offsets offset to offset + 37.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Email = new Property(1, String.class, "email", false, "EMAIL");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Surname = new Property(4, String.class, "surname", false, "SURNAME");
        public final static Property Pin = new Property(5, String.class, "pin", false, "PIN");
        public final static Property Phone = new Property(6, String.class, "phone", false, "PHONE");
        public final static Property PhonePrefix = new Property(7, String.class, "phonePrefix", false, "PHONE_PREFIX");
        public final static Property Country = new Property(8, String.class, "country", false, "COUNTRY");
        public final static Property Gender = new Property(9, String.class, "gender", false, "GENDER");
        /**
         * Birthdate is a Long property and so an INTEGER column; a null birthdate is stored as
         * NULL.
         */
        public final static Property Birthdate = new Property(10, Long.class, "birthdate", false, "BIRTHDATE");
        public final static Property ContactName = new Property(11, String.class, "contactName", false, "CONTACT_NAME");
        public final static Property ContactPhone = new Property(12, String.class, "contactPhone", false, "CONTACT_PHONE");
        public final static Property ContactPhonePrefix = new Property(13, String.class, "contactPhonePrefix", false, "CONTACT_PHONE_PREFIX");
        public final static Property ContactLink = new Property(14, String.class, "contactLink", false, "CONTACT_LINK");
        public final static Property ContactLanguage = new Property(15, String.class, "contactLanguage", false, "CONTACT_LANGUAGE");
        public final static Property ContactEmail = new Property(16, String.class, "contactEmail", false, "CONTACT_EMAIL");
        public final static Property SecurityQuestion = new Property(17, String.class, "securityQuestion", false, "SECURITY_QUESTION");
        public final static Property SecurityAnswer = new Property(18, String.class, "securityAnswer", false, "SECURITY_ANSWER");
        /**
         * Photo is the only byte[] property; it maps to a BLOB column, is bound with bindBlob and
         * is read with getBlob.
         */
        public final static Property Photo = new Property(19, byte[].class, "photo", false, "PHOTO");
        public final static Property AddressCity = new Property(20, String.class, "addressCity", false, "ADDRESS_CITY");
        public final static Property AddressStreet = new Property(21, String.class, "addressStreet", false, "ADDRESS_STREET");
        public final static Property AddressPostalCode = new Property(22, String.class, "addressPostalCode", false, "ADDRESS_POSTAL_CODE");
        public final static Property AddressLadder = new Property(23, String.class, "addressLadder", false, "ADDRESS_LADDER");
        public final static Property AddressFloor = new Property(24, String.class, "addressFloor", false, "ADDRESS_FLOOR");
        public final static Property AddressDoor = new Property(25, String.class, "addressDoor", false, "ADDRESS_DOOR");
        /**
         * Height and Weight use double.class, not Double, matching User's primitive fields;
         * createTable gives them the only NOT NULL constraints.
         */
        public final static Property Height = new Property(26, double.class, "height", false, "HEIGHT");
        public final static Property Weight = new Property(27, double.class, "weight", false, "WEIGHT");
        public final static Property Complexion = new Property(28, String.class, "complexion", false, "COMPLEXION");
        public final static Property MoreInfoMorphological = new Property(29, String.class, "moreInfoMorphological", false, "MORE_INFO_MORPHOLOGICAL");
        public final static Property ColorHair = new Property(30, String.class, "colorHair", false, "COLOR_HAIR");
        public final static Property ColorEyes = new Property(31, String.class, "colorEyes", false, "COLOR_EYES");
        public final static Property ColorSkin = new Property(32, String.class, "colorSkin", false, "COLOR_SKIN");
        public final static Property MedicalCenter = new Property(33, String.class, "medicalCenter", false, "MEDICAL_CENTER");
        public final static Property ExtraCentral = new Property(34, String.class, "extraCentral", false, "EXTRA_CENTRAL");
        public final static Property ExtraCompany = new Property(35, String.class, "extraCompany", false, "EXTRA_COMPANY");
        public final static Property ExtraCodePromotional = new Property(36, String.class, "extraCodePromotional", false, "EXTRA_CODE_PROMOTIONAL");
        public final static Property MeasurementSystem = new Property(37, String.class, "measurementSystem", false, "MEASUREMENT_SYSTEM");
    }


    /**
     * Builds the DAO without a session; the two-argument form also passes the DaoSession on to the
     * base class.
     */
    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing USER table is kept as it is, and its columns are not
        // compared with the list below.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Apart from the key, only HEIGHT and WEIGHT carry a constraint; the other columns accept
        // NULL, which bindValues uses for unset fields.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'EMAIL' TEXT ," + // 1: email
                "'PASSWORD' TEXT ," + // 2: password
                "'NAME' TEXT ," + // 3: name
                "'SURNAME' TEXT ," + // 4: surname
                "'PIN' TEXT ," + // 5: pin
                "'PHONE' TEXT ," + // 6: phone
                "'PHONE_PREFIX' TEXT ," + // 7: phonePrefix
                "'COUNTRY' TEXT ," + // 8: country
                "'GENDER' TEXT ," + // 9: gender
                "'BIRTHDATE' INTEGER ," + // 10: birthdate
                "'CONTACT_NAME' TEXT ," + // 11: contactName
                "'CONTACT_PHONE' TEXT ," + // 12: contactPhone
                "'CONTACT_PHONE_PREFIX' TEXT ," + // 13: contactPhonePrefix
                "'CONTACT_LINK' TEXT ," + // 14: contactLink
                "'CONTACT_LANGUAGE' TEXT ," + // 15: contactLanguage
                "'CONTACT_EMAIL' TEXT ," + // 16: contactEmail
                "'SECURITY_QUESTION' TEXT ," + // 17: securityQuestion
                "'SECURITY_ANSWER' TEXT ," + // 18: securityAnswer
                "'PHOTO' BLOB ," + // 19: photo
                "'ADDRESS_CITY' TEXT ," + // 20: addressCity
                "'ADDRESS_STREET' TEXT ," + // 21: addressStreet
                "'ADDRESS_POSTAL_CODE' TEXT ," + // 22: addressPostalCode
                "'ADDRESS_LADDER' TEXT ," + // 23: addressLadder
                "'ADDRESS_FLOOR' TEXT ," + // 24: addressFloor
                "'ADDRESS_DOOR' TEXT ," + // 25: addressDoor
                "'HEIGHT' REAL NOT NULL ," + // 26: height
                "'WEIGHT' REAL NOT NULL ," + // 27: weight
                "'COMPLEXION' TEXT ," + // 28: complexion
                "'MORE_INFO_MORPHOLOGICAL' TEXT ," + // 29: moreInfoMorphological
                "'COLOR_HAIR' TEXT ," + // 30: colorHair
                "'COLOR_EYES' TEXT ," + // 31: colorEyes
                "'COLOR_SKIN' TEXT ," + // 32: colorSkin
                "'MEDICAL_CENTER' TEXT ," + // 33: medicalCenter
                "'EXTRA_CENTRAL' TEXT ," + // 34: extraCentral
                "'EXTRA_COMPANY' TEXT ," + // 35: extraCompany
                "'EXTRA_CODE_PROMOTIONAL' TEXT ," + // 36: extraCodePromotional
                "'MEASUREMENT_SYSTEM' TEXT);"); // 37: measurementSystem
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw; dropping
        // the table removes the stored profile with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    /**
     * Called before each insert or update. The compiled statement is reused, so clearBindings
     * comes first, or a null field would keep the value bound for the previous User.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Null values stay unbound, which SQLite reads as NULL.
        stmt.clearBindings();

        // Index 1 is the key; leaving it unbound on insert makes SQLite assign the next rowid.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(2, email);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String surname = entity.getSurname();
        if (surname != null) {
            stmt.bindString(5, surname);
        }

        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(6, pin);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(7, phone);
        }

        String phonePrefix = entity.getPhonePrefix();
        if (phonePrefix != null) {
            stmt.bindString(8, phonePrefix);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(9, country);
        }

        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(10, gender);
        }

        // Bound with bindLong, since the column is INTEGER; ordinal 10 becomes index 11.
        Long birthdate = entity.getBirthdate();
        if (birthdate != null) {
            stmt.bindLong(11, birthdate);
        }

        String contactName = entity.getContactName();
        if (contactName != null) {
            stmt.bindString(12, contactName);
        }

        String contactPhone = entity.getContactPhone();
        if (contactPhone != null) {
            stmt.bindString(13, contactPhone);
        }

        String contactPhonePrefix = entity.getContactPhonePrefix();
        if (contactPhonePrefix != null) {
            stmt.bindString(14, contactPhonePrefix);
        }

        String contactLink = entity.getContactLink();
        if (contactLink != null) {
            stmt.bindString(15, contactLink);
        }

        String contactLanguage = entity.getContactLanguage();
        if (contactLanguage != null) {
            stmt.bindString(16, contactLanguage);
        }

        String contactEmail = entity.getContactEmail();
        if (contactEmail != null) {
            stmt.bindString(17, contactEmail);
        }

        String securityQuestion = entity.getSecurityQuestion();
        if (securityQuestion != null) {
            stmt.bindString(18, securityQuestion);
        }

        String securityAnswer = entity.getSecurityAnswer();
        if (securityAnswer != null) {
            stmt.bindString(19, securityAnswer);
        }

        // The byte array goes to bindBlob as is; a null photo leaves PHOTO NULL.
        byte[] photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindBlob(20, photo);
        }

        String addressCity = entity.getAddressCity();
        if (addressCity != null) {
            stmt.bindString(21, addressCity);
        }

        String addressStreet = entity.getAddressStreet();
        if (addressStreet != null) {
            stmt.bindString(22, addressStreet);
        }

        String addressPostalCode = entity.getAddressPostalCode();
        if (addressPostalCode != null) {
            stmt.bindString(23, addressPostalCode);
        }

        String addressLadder = entity.getAddressLadder();
        if (addressLadder != null) {
            stmt.bindString(24, addressLadder);
        }

        String addressFloor = entity.getAddressFloor();
        if (addressFloor != null) {
            stmt.bindString(25, addressFloor);
        }

        String addressDoor = entity.getAddressDoor();
        if (addressDoor != null) {
            stmt.bindString(26, addressDoor);
        }

        // No null check, because getHeight returns a primitive: an unset height binds 0.0, so the
        // NOT NULL column is always satisfied.
        stmt.bindDouble(27, entity.getHeight());

        // Same as height, at index 28 for ordinal 27.
        stmt.bindDouble(28, entity.getWeight());

        // The rule of ordinal + 1 goes on past the doubles: complexion, ordinal 28, binds at 29.
        String complexion = entity.getComplexion();
        if (complexion != null) {
            stmt.bindString(29, complexion);
        }

        String moreInfoMorphological = entity.getMoreInfoMorphological();
        if (moreInfoMorphological != null) {
            stmt.bindString(30, moreInfoMorphological);
        }

        String colorHair = entity.getColorHair();
        if (colorHair != null) {
            stmt.bindString(31, colorHair);
        }

        String colorEyes = entity.getColorEyes();
        if (colorEyes != null) {
            stmt.bindString(32, colorEyes);
        }

        String colorSkin = entity.getColorSkin();
        if (colorSkin != null) {
            stmt.bindString(33, colorSkin);
        }

        String medicalCenter = entity.getMedicalCenter();
        if (medicalCenter != null) {
            stmt.bindString(34, medicalCenter);
        }

        String extraCentral = entity.getExtraCentral();
        if (extraCentral != null) {
            stmt.bindString(35, extraCentral);
        }

        String extraCompany = entity.getExtraCompany();
        if (extraCompany != null) {
            stmt.bindString(36, extraCompany);
        }

        String extraCodePromotional = entity.getExtraCodePromotional();
        if (extraCodePromotional != null) {
            stmt.bindString(37, extraCodePromotional);
        }

        // measurementSystem, ordinal 37, takes the last index, 38, which equals the column count.
        String measurementSystem = entity.getMeasurementSystem();
        if (measurementSystem != null) {
            stmt.bindString(38, measurementSystem);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the entity's block; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Builds an empty User and lets the three-argument form fill all 38 fields.
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Can also refresh an existing User: every field is overwritten from the row, and NULL
        // columns set their fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSurname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPin(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhone(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhonePrefix(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountry(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGender(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // getLong returns the stored epoch milliseconds; a NULL column gives a null birthdate
        // instead of 0.
        entity.setBirthdate(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setContactName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setContactPhone(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setContactPhonePrefix(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setContactLink(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setContactLanguage(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setContactEmail(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSecurityQuestion(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setSecurityAnswer(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        // getBlob returns the stored bytes; a NULL PHOTO column gives a null array.
        entity.setPhoto(cursor.isNull(offset + 19) ? null : cursor.getBlob(offset + 19));
        entity.setAddressCity(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setAddressStreet(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setAddressPostalCode(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setAddressLadder(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setAddressFloor(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setAddressDoor(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        // No isNull check, since HEIGHT and WEIGHT are NOT NULL; getDouble reads them directly
        // into the primitive fields.
        entity.setHeight(cursor.getDouble(offset + 26));
        entity.setWeight(cursor.getDouble(offset + 27));
        // The remaining columns are read at offset + ordinal, up to offset + 37 for
        // measurementSystem.
        entity.setComplexion(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setMoreInfoMorphological(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setColorHair(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setColorEyes(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setColorSkin(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setMedicalCenter(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setExtraCentral(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setExtraCompany(cursor.isNull(offset + 35) ? null : cursor.getString(offset + 35));
        entity.setExtraCodePromotional(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setMeasurementSystem(cursor.isNull(offset + 37) ? null : cursor.getString(offset + 37));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // rowId equals the new _id because _id is INTEGER PRIMARY KEY, so after this call the User
        // carries its row's key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null User gives a null key rather than a NullPointerException.
        if (entity != null) {
            return entity.getId();
        }
        return null;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returns true for every User; setId, which updateKeyAfterInsert uses, lets the entity
        // take its key.
        return true;
    }

}

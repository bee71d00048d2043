/*
 * Holds one user's profile as plain fields with getters and setters; UserDao copies the fields to
 * and from the USER table, one column each. Every field is a reference type that may be null,
 * except height and weight. Those are primitive doubles that default to 0.0 and are stored in NOT
 * NULL columns. id is null for a new User() and is set to the row id by UserDao after an insert.
 * toHashMap turns the profile into a map of text values: numbers through String.valueOf and the
 * photo bytes through Base64.
 */
package com.melmelor.database.model;

import android.util.Base64;

import java.util.HashMap;

/**
 * Entity mapped to table "USER": the signed-in user's profile (at most one row). birthdate is epoch ms.
 */
public class User {

    /**
     * Null means the profile has no row yet; inserting with a null id leaves the key to SQLite.
     */
    private Long id;
    private String email;
    private String password;
    private String name;
    private String surname;
    private String pin;
    private String phone;
    private String phonePrefix;
    private String country;
    private String gender;
    /**
     * A Long rather than a long, so null stands for no birthdate; UserDao stores it in an INTEGER
     * column.
     */
    private Long birthdate;
    private String contactName;
    private String contactPhone;
    private String contactPhonePrefix;
    private String contactLink;
    private String contactLanguage;
    private String contactEmail;
    private String securityQuestion;
    private String securityAnswer;
    /**
     * Raw image bytes, stored by UserDao as a BLOB and sent out by toHashMap as Base64 text.
     */
    private byte[] photo;
    private String addressCity;
    private String addressStreet;
    private String addressPostalCode;
    private String addressLadder;
    private String addressFloor;
    private String addressDoor;
    /**
     * Primitive, so never null: an unset height or weight is 0.0 in this object, in the database
     * and in the map.
     */
    private double height;
    private double weight;
    private String complexion;
    private String moreInfoMorphological;
    private String colorHair;
    private String colorEyes;
    private String colorSkin;
    private String medicalCenter;
    private String extraCentral;
    private String extraCompany;
    private String extraCodePromotional;
    private String measurementSystem;

    /**
     * The no-argument form used by UserDao.readEntity, which then fills every field from the
     * cursor.
     */
    public User() {
    }

    /**
     * Sets only the key; every other field keeps its default (null, or 0.0 for height and weight).
     */
    public User(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public void setPhonePrefix(String phonePrefix) {
        this.phonePrefix = phonePrefix;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Long getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Long birthdate) {
        this.birthdate = birthdate;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactPhonePrefix() {
        return contactPhonePrefix;
    }

    public void setContactPhonePrefix(String contactPhonePrefix) {
        this.contactPhonePrefix = contactPhonePrefix;
    }

    public String getContactLink() {
        return contactLink;
    }

    public void setContactLink(String contactLink) {
        this.contactLink = contactLink;
    }

    public String getContactLanguage() {
        return contactLanguage;
    }

    public void setContactLanguage(String contactLanguage) {
        this.contactLanguage = contactLanguage;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that edits it edits this profile.
     */
    public byte[] getPhoto() {
        return photo;
    }

    /**
     * Keeps the caller's array as it is; later changes to that array show up here and in the next
     * save.
     */
    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(String addressStreet) {
        this.addressStreet = addressStreet;
    }

    public String getAddressPostalCode() {
        return addressPostalCode;
    }

    public void setAddressPostalCode(String addressPostalCode) {
        this.addressPostalCode = addressPostalCode;
    }

    public String getAddressLadder() {
        return addressLadder;
    }

    public void setAddressLadder(String addressLadder) {
        this.addressLadder = addressLadder;
    }

    public String getAddressFloor() {
        return addressFloor;
    }

    public void setAddressFloor(String addressFloor) {
        this.addressFloor = addressFloor;
    }

    public String getAddressDoor() {
        return addressDoor;
    }

    public void setAddressDoor(String addressDoor) {
        this.addressDoor = addressDoor;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getComplexion() {
        return complexion;
    }

    public void setComplexion(String complexion) {
        this.complexion = complexion;
    }

    public String getMoreInfoMorphological() {
        return moreInfoMorphological;
    }

    public void setMoreInfoMorphological(String moreInfoMorphological) {
        this.moreInfoMorphological = moreInfoMorphological;
    }

    public String getColorHair() {
        return colorHair;
    }

    public void setColorHair(String colorHair) {
        this.colorHair = colorHair;
    }

    public String getColorEyes() {
        return colorEyes;
    }

    public void setColorEyes(String colorEyes) {
        this.colorEyes = colorEyes;
    }

    public String getColorSkin() {
        return colorSkin;
    }

    public void setColorSkin(String colorSkin) {
        this.colorSkin = colorSkin;
    }

    public String getMedicalCenter() {
        return medicalCenter;
    }

    public void setMedicalCenter(String medicalCenter) {
        this.medicalCenter = medicalCenter;
    }

    public String getExtraCentral() {
        return extraCentral;
    }

    public void setExtraCentral(String extraCentral) {
        this.extraCentral = extraCentral;
    }

    public String getExtraCompany() {
        return extraCompany;
    }

    public void setExtraCompany(String extraCompany) {
        this.extraCompany = extraCompany;
    }

    public String getExtraCodePromotional() {
        return extraCodePromotional;
    }

    public void setExtraCodePromotional(String extraCodePromotional) {
        this.extraCodePromotional = extraCodePromotional;
    }

    public String getMeasurementSystem() {
        return measurementSystem;
    }

    public void setMeasurementSystem(String measurementSystem) {
        this.measurementSystem = measurementSystem;
    }
    /**
     * The user for Dart, under the keys MainActivity.mapToUser reads back, which are also the keys of
     * ServiceManager.updateUserInfo's form. Values are text (photo in Base64, birthdate in epoch ms);
     * unset ones are null.
     */
    public HashMap<String, String> toHashMap() {
        // A new map on each call, so callers may change it without touching this User; HashMap
        // accepts the null values put below.
        HashMap<String, String> map = new HashMap<>();
        // The "userName" key carries the email; the name goes under "name".
        map.put("userName", email);
        map.put("password", password);
        map.put("name", name);
        map.put("surname", surname);
        map.put("pin", pin);
        // Number and prefix go under separate keys, as they are stored, and are not joined.
        map.put("telephoneNumber", phone);
        map.put("prefix", phonePrefix);
        map.put("country", country);
        map.put("gender", gender);
        // Written as decimal text, so 1000L becomes "1000". The explicit null check keeps an unset
        // birthdate null; String.valueOf on a null Long would give the text "null".
        map.put("bornDate", birthdate == null ? null : String.valueOf(birthdate));
        map.put("contactName", contactName);
        map.put("contactPhone", contactPhone);
        map.put("contactPrefixPhone", contactPhonePrefix);
        map.put("contactLink", contactLink);
        map.put("contactLanguage", contactLanguage);
        map.put("contactEmail", contactEmail);
        map.put("securityQuestion", securityQuestion);
        map.put("securityAnswer", securityAnswer);
        // NO_WRAP keeps the Base64 text on one line with no line breaks; for example, the bytes
        // {1, 2, 3} become "AQID".
        map.put("photo", photo == null ? null : Base64.encodeToString(photo, Base64.NO_WRAP));
        map.put("addressCity", addressCity);
        map.put("addressStreet", addressStreet);
        map.put("addressPostalCode", addressPostalCode);
        map.put("addressLadder", addressLadder);
        map.put("addressFloor", addressFloor);
        map.put("addressDoor", addressDoor);
        // Always text, because the doubles cannot be null: an unset height becomes "0.0", and
        // 172.5 becomes "172.5".
        map.put("userHeight", String.valueOf(height));
        map.put("userWeight", String.valueOf(weight));
        // From here the keys take a "user" prefix that the field names lack, and
        // moreInfoMorphological goes under "userOtherInfo".
        map.put("userComplexion", complexion);
        map.put("userOtherInfo", moreInfoMorphological);
        map.put("userHairColor", colorHair);
        map.put("userEyeColor", colorEyes);
        map.put("userSkinColor", colorSkin);
        map.put("userMedicalCenter", medicalCenter);
        map.put("userMeasurementSystem", measurementSystem);
        // The caller gets the only reference to the map.
        return map;
    }

}

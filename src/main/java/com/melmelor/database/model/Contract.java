/*
 * Holds one CONTRACT row, with one field per column. ContractDao moves values between fields and
 * columns by ordinal: it reads through the setters and binds through the getters. Every field is a
 * wrapper type, so a null field and a NULL column map to each other in both directions.
 */
package com.melmelor.database.model;

/**
 * Entity mapped to table "CONTRACT": a contract of the user. dateIni and dateEnd are epoch ms (null = open);
 * state 1 = valid, any other value = not valid (see DatabaseHelper.getContractsActive).
 */
public class Contract {

    /**
     * Row key. It is null before insert, and ContractDao.updateKeyAfterInsert then writes the new
     * row id here.
     */
    private Long id;
    private Integer type;
    /**
     * Stored in column CONTRACT_ID, which ContractDao.Properties names ContractId.
     */
    private String contract_id;
    private String country;
    /**
     * DatabaseHelper.getContractsActive compares these to System.currentTimeMillis(), so they must
     * be milliseconds. A seconds value such as 1700000000, read as ms, falls under 20 days after
     * the epoch and counts as long past.
     */
    private Long dateIni;
    private Long dateEnd;
    private String nameCollective;
    /**
     * A null state never equals 1 in the query, so a contract with no state is never returned as
     * active.
     */
    private Integer state;
    private String extraCentral;
    private String extraCompany;
    private String extraPromotionalCode;
    private String addressAccomodationCity;
    private String addressAccomodationStreet;
    private String addressAccomodationPostalCode;
    private String addressAccomodationLadder;
    private String addressAccomodationFloor;
    private String addressAccomodationDoor;

    /**
     * Used by ContractDao.readEntity, which then fills every field through the setters.
     */
    public Contract() {
    }

    /**
     * Instance with only the key set; every other field stays null.
     */
    public Contract(Long id) {
        this.id = id;
    }

    /**
     * ContractDao calls these getter and setter pairs by name. Renaming one means changing
     * bindValues and readEntity as well.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getContract_id() {
        return contract_id;
    }

    public void setContract_id(String contract_id) {
        this.contract_id = contract_id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Null means the start is open. Unboxing a null to long throws NullPointerException, so
     * callers must check for null before comparing.
     */
    public Long getDateIni() {
        return dateIni;
    }

    public void setDateIni(Long dateIni) {
        this.dateIni = dateIni;
    }

    public Long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Long dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getNameCollective() {
        return nameCollective;
    }

    public void setNameCollective(String nameCollective) {
        this.nameCollective = nameCollective;
    }

    /**
     * Can be null when the column is NULL, so check for null before unboxing or comparing with ==.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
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

    public String getExtraPromotionalCode() {
        return extraPromotionalCode;
    }

    public void setExtraPromotionalCode(String extraPromotionalCode) {
        this.extraPromotionalCode = extraPromotionalCode;
    }

    public String getAddressAccomodationCity() {
        return addressAccomodationCity;
    }

    public void setAddressAccomodationCity(String addressAccomodationCity) {
        this.addressAccomodationCity = addressAccomodationCity;
    }

    public String getAddressAccomodationStreet() {
        return addressAccomodationStreet;
    }

    public void setAddressAccomodationStreet(String addressAccomodationStreet) {
        this.addressAccomodationStreet = addressAccomodationStreet;
    }

    public String getAddressAccomodationPostalCode() {
        return addressAccomodationPostalCode;
    }

    public void setAddressAccomodationPostalCode(String addressAccomodationPostalCode) {
        this.addressAccomodationPostalCode = addressAccomodationPostalCode;
    }

    public String getAddressAccomodationLadder() {
        return addressAccomodationLadder;
    }

    public void setAddressAccomodationLadder(String addressAccomodationLadder) {
        this.addressAccomodationLadder = addressAccomodationLadder;
    }

    public String getAddressAccomodationFloor() {
        return addressAccomodationFloor;
    }

    public void setAddressAccomodationFloor(String addressAccomodationFloor) {
        this.addressAccomodationFloor = addressAccomodationFloor;
    }

    public String getAddressAccomodationDoor() {
        return addressAccomodationDoor;
    }

    public void setAddressAccomodationDoor(String addressAccomodationDoor) {
        this.addressAccomodationDoor = addressAccomodationDoor;
    }
}

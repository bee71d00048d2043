package com.melmelor.database.model;

/**
 * Entity mapped to table "USER_BEACONS": a paired bluetooth button. beaconID is "UUIDHEX,MAC"; userID is the
 * local id of the User who paired it.
 */
public class UserBeacons {

    private Long id;
    private String beaconID;
    private String beaconName;
    private Long userID;

    public UserBeacons() {
    }

    public UserBeacons(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public void setBeaconID(String beaconID) {
        this.beaconID = beaconID;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }
}

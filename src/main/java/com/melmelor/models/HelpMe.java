package com.melmelor.models;

/**
 * Device description sent to get a session token (ClientFunctions.helpContract). The field names
 * are the form keys: generateMap reflects over the declared fields, so keep only these.
 */
public class HelpMe {
    private String imei;
    private String osVersion;
    private String model;
    private String maker;
    private String pushid;
    private String photo;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMaker(String maker) {
        this.maker = maker;
    }

    public void setPushid(String pushid) {
        this.pushid = pushid;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}

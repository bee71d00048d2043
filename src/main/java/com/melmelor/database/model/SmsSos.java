package com.melmelor.database.model;

/**
 * Entity mapped to table "SMS_SOS": one receiver of the SOS text message (name, phone prefix and number)
 * with the message it is sent.
 */
public class SmsSos {

    private Long id;
    private String name;
    private String phonePrefix;
    private String phone;
    private String message;

    public SmsSos() {
    }

    public SmsSos(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public void setPhonePrefix(String phonePrefix) {
        this.phonePrefix = phonePrefix;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Snapshots a Notification's type, group id, user id, range flag, title, message and timestamp
 * into final fields when it is built, then hands them back through getters. It keeps no reference
 * to the Notification, so it can be serialized on its own.
 */
package com.melmelor.services.fcm.models;

import com.melmelor.models.Notification;

import java.io.Serializable;

/**
 * Serializable copy of a group push, broadcast with "groups.intent.filter".
 */
public class GroupsPush implements Serializable {
    /**
     * Declared explicitly so deserialization does not rely on a class hash computed from the
     * class's members.
     */
    private static final long serialVersionUID = 1L;

    private final String type;
    private final int idGroup;
    private final String idUser;
    private final boolean userInRange;
    private final String title;
    private final String message;
    private final long timeStamp;

    /**
     * A null notification throws NullPointerException at the first getter call.
     */
    public GroupsPush(Notification notification) {
        this.type = notification.getType();
        this.idGroup = notification.getIdGroup();
        this.idUser = notification.getIdUser();
        this.userInRange = notification.isUserInRange();
        this.title = notification.getTitle();
        this.message = notification.getMessage();
        this.timeStamp = notification.getTimeStamp();
    }

    public String getType() {
        return type;
    }

    public int getIdGroup() {
        return idGroup;
    }

    public String getIdUser() {
        return idUser;
    }

    public boolean isUserInRange() {
        return userInRange;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}

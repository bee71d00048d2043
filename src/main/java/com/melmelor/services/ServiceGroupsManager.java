/*
 * Builds the form for each of three group endpoints, always starting from
 * ServiceManager.sessionParams so the stored session token is included, then hands it to
 * ServiceManager.post with an Answer. post and dispatch decide between ok, refused and error, and
 * call them on the main thread. getGroupsUser packs its two lists into one outer list, because an
 * Answer carries a single value. getAdminLocation reuses ServiceManager.objectAnswer, while
 * sendLocation passes the whole answer through and only treats the GROUP_FINISHED refusal
 * differently.
 */
package com.melmelor.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.melmelor.database.model.GGroup;
import com.melmelor.models.ModelLocation;
import com.melmelor.services.callbacks.CallbackGetAdminLocation;
import com.melmelor.services.callbacks.CallbackGetGroupsUser;
import com.melmelor.services.callbacks.CallbackSendLocation;

import java.util.ArrayList;
import java.util.Map;

/**
 * Web services of the groups, over the same requests and answers as ServiceManager.
 */
public class ServiceGroupsManager {
    /**
     * The user's groups: the running ones ("active") and the finished ones ("history"), both never
     * null.
     */
    public static void getGroupsUser(Context context, final CallbackGetGroupsUser callback) {
        // The token goes under this endpoint's own session key; an absent "token" preference is
        // sent as an empty string.
        Map<String, String> params = ServiceManager.sessionParams(context, ServiceConstants.PARSE.GET_GROUPS_USER.SESSION_TOKEN);

        ServiceManager.post(context, ServiceConstants.URL.GET_GROUPS_USER, params, new ServiceManager.Answer<ArrayList<ArrayList<GGroup>>>() {
            @Override
            ArrayList<ArrayList<GGroup>> parse(JsonObject json) {
                ArrayList<ArrayList<GGroup>> lists = new ArrayList<>();
                // list answers an empty list when the key is absent or null, which is why neither
                // list handed to finish is ever null.
                lists.add(ServiceManager.list(json, "active", GGroup.class));
                lists.add(ServiceManager.list(json, "history", GGroup.class));
                return lists;
            }

            @Override
            void ok(ArrayList<ArrayList<GGroup>> lists) {
                // Index 0 is "active" and index 1 is "history", matching the order in which parse
                // adds them.
                callback.finish(lists.get(0), lists.get(1));
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        });
    }

    /**
     * The last position the group's admin sent, or null when there is none yet.
     */
    public static void getAdminLocation(Context context, int idGroup, final CallbackGetAdminLocation callback) {
        Map<String, String> params = ServiceManager.sessionParams(context, ServiceConstants.PARSE.GET_ADMIN_LOCATION.SESSION_TOKEN);
        // The group id travels as decimal text, for example 42 becomes "42".
        params.put(ServiceConstants.PARSE.GET_ADMIN_LOCATION.ID_GROUP, String.valueOf(idGroup));

        // A missing or null "location" gives the callback null; a value of the wrong shape throws
        // during parse and ends in error.
        ServiceManager.post(context, ServiceConstants.URL.GET_ADMIN_LOCATION, params, ServiceManager.objectAnswer("location", ModelLocation.class, callback));
    }

    /**
     * Reports this device's position in the group and whether it is in the group's range. The
     * server answers GROUP_FINISHED once the group has ended.
     */
    public static void sendLocation(Context context, int idGroup, boolean inRange, String latitude, String longitude, final CallbackSendLocation callback) {
        Map<String, String> params = ServiceManager.sessionParams(context, ServiceConstants.PARSE.SEND_LOCATION.SESSION_TOKEN);
        params.put(ServiceConstants.PARSE.SEND_LOCATION.ID_GROUP, String.valueOf(idGroup));
        params.put(ServiceConstants.PARSE.SEND_LOCATION.USER_IN_RANGE, ServiceUtils.booleanToString(inRange));
        // The coordinates are sent exactly as the caller formatted them; nothing here checks or
        // converts them.
        params.put(ServiceConstants.PARSE.SEND_LOCATION.LATITUDE, latitude);
        params.put(ServiceConstants.PARSE.SEND_LOCATION.LONGITUDE, longitude);

        ServiceManager.post(context, ServiceConstants.URL.SEND_LOCATION, params, new ServiceManager.Answer<JsonObject>() {
            @Override
            JsonObject parse(JsonObject json) {
                // There is nothing to extract: the OK status alone means the position was
                // accepted.
                return json;
            }

            @Override
            void ok(JsonObject json) {
                callback.finish();
            }

            @Override
            void refused(String status, String message) {
                // Any other refusal goes to error with the server's message, or with the status
                // itself when the answer has no message.
                if (ServiceManager.STATUS_GROUP_FINISHED.equals(status)) {
                    callback.groupFinished();
                } else {
                    callback.error(message);
                }
            }

            @Override
            void error(String message) {
                callback.error(message);
            }
        });
    }
}

package com.melmelor.services.callbacks;

import com.melmelor.database.model.User;

import java.util.ArrayList;

/**
 * Answer of getUserInfo: the user and the allergies, medical and important-info lists (the lists
 * are never null).
 */
public interface CallbackGetUserInfo {
    void finish(User user, ArrayList<String> allergies, ArrayList<String> healthMedical, ArrayList<String> healthInfo);

    void error(String message);
}

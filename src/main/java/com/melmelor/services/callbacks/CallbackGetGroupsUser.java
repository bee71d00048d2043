package com.melmelor.services.callbacks;

import com.melmelor.database.model.GGroup;

import java.util.ArrayList;

/**
 * Answer of getGroupsUser: the groups still running and the finished ones. Both lists are never
 * null.
 */
public interface CallbackGetGroupsUser {
    void finish(ArrayList<GGroup> listActives, ArrayList<GGroup> listHistory);

    void error(String message);
}

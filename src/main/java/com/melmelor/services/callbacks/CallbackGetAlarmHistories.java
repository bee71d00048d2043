/*
 * Typed CallbackResult whose finish receives an ArrayList of AlarmHistory records.
 */
package com.melmelor.services.callbacks;

import com.melmelor.database.model.AlarmHistory;

import java.util.ArrayList;

public interface CallbackGetAlarmHistories extends CallbackResult<ArrayList<AlarmHistory>> {
}

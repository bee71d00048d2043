/*
 * Typed CallbackResult whose finish receives an ArrayList of Caregiver records.
 */
package com.melmelor.services.callbacks;

import com.melmelor.database.model.Caregiver;

import java.util.ArrayList;

public interface CallbackGetCaregivers extends CallbackResult<ArrayList<Caregiver>> {
}

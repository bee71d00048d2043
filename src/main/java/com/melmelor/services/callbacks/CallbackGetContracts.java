/*
 * Typed CallbackResult whose finish receives an ArrayList of Contract records.
 */
package com.melmelor.services.callbacks;

import com.melmelor.database.model.Contract;

import java.util.ArrayList;

public interface CallbackGetContracts extends CallbackResult<ArrayList<Contract>> {
}

/*
 * Typed CallbackResult whose finish receives an ArrayList of SmsSos records.
 */
package com.melmelor.services.callbacks;

import com.melmelor.database.model.SmsSos;

import java.util.ArrayList;

public interface CallbackGetSmsSos extends CallbackResult<ArrayList<SmsSos>> {
}

/*
 * Typed CallbackResult whose finish receives an ArrayList of Beneficiary records.
 */
package com.melmelor.services.callbacks;

import com.melmelor.database.model.Beneficiary;

import java.util.ArrayList;

public interface CallbackGetBeneficiaries extends CallbackResult<ArrayList<Beneficiary>> {
}

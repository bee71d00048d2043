package com.melmelor.services.callbacks;

import com.melmelor.database.model.Beneficiary;

import java.util.ArrayList;

public interface CallbackGetBeneficiaries {
    void finish(ArrayList<Beneficiary> beneficiaries);

    void error(String message);
}

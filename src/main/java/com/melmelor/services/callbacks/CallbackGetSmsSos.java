package com.melmelor.services.callbacks;

import com.melmelor.database.model.SmsSos;

import java.util.ArrayList;

public interface CallbackGetSmsSos {
    void finish(ArrayList<SmsSos> smsSos);

    void error(String message);
}

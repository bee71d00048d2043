package com.melmelor.services.callbacks;

import com.melmelor.database.model.ActiveAlarm;

/**
 * Answer of getBeneficiaryActiveAlarm: the beneficiary's active alarm, or null when there is none.
 */
public interface CallbackGetBeneficiaryActiveAlarm extends CallbackResult<ActiveAlarm> {
}

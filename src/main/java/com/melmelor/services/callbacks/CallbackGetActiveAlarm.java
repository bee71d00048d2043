package com.melmelor.services.callbacks;

import com.melmelor.database.model.ActiveAlarm;

/**
 * Answer of getActiveAlarm: the active alarm, or null when there is none.
 */
public interface CallbackGetActiveAlarm extends CallbackResult<ActiveAlarm> {
}

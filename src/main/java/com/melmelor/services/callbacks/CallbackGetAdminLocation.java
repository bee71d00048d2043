package com.melmelor.services.callbacks;

import com.melmelor.models.ModelLocation;

/**
 * Answer of getAdminLocation: the group admin's last position, or null when none is known.
 */
public interface CallbackGetAdminLocation extends CallbackResult<ModelLocation> {
}

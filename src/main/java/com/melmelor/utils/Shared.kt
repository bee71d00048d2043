package com.melmelor.utils

/**
 * Values shared between the app and the library's callers.
 */
class Shared {
    companion object {
        /**
         * Base64 photo sent with the device description (ClientFunctions.helpContract).
         */
        var photo: String? = null
    }
}

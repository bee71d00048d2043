/*
 * Platform kinds, each paired with a fixed integer code.
 */
package com.melmelor.models

enum class OS(val value: Int) {
    NATIVE_ANDROID(0),
    NATIVE_IOS(1),
    ANDROID_SDK(2),
    IOS_SDK(3)
}

// Stand-in for Google Analytics' Tracker: made from the tracker configuration, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}

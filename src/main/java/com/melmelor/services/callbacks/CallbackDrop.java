package com.melmelor.services.callbacks;

/**
 * Called when a fall (drop) is detected.
 */
public interface CallbackDrop {
    void onDrop();
}

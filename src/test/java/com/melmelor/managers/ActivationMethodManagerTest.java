package com.melmelor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationMethodManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void eachMethodTurnsOnAndOffByItself() {
        ActivationMethodManager.setEnabledAbruptBlow(ctx, true, false, 0, 0, 10);
        ActivationMethodManager.setEnabled(ctx, 5, true);
        assertTrue(ActivationMethodManager.isEnabled(ctx, 3));
        assertTrue(ActivationMethodManager.isRunningAbruptBlow(ctx));
        assertFalse(ActivationMethodManager.isRunningRepeatedBlow(ctx));
        assertFalse(ActivationMethodManager.isEnabled(ctx, 6));

        ActivationMethodManager.disableAbruptBlow(ctx);
        assertFalse(ActivationMethodManager.isEnabled(ctx, 3));
        assertFalse(ActivationMethodManager.isRunningAbruptBlow(ctx));
        assertTrue(ActivationMethodManager.isEnabled(ctx, 5));

        ActivationMethodManager.disableAll(ctx);
        assertFalse(ActivationMethodManager.isEnabled(ctx, 5));
    }

    @Test
    public void timerEndsTimeFromNow() {
        long before = System.currentTimeMillis();
        ActivationMethodManager.setEnabledTimer(ctx, true, 60000, "1234", true);
        long end = ActivationMethodManager.getTimestampTimer(ctx) - 60000;
        assertTrue(ActivationMethodManager.isEnabled(ctx, 6));
        assertTrue(end >= before && end <= System.currentTimeMillis());

        ActivationMethodManager.setEnabledTimer(ctx, false, -1, "", false);
        assertFalse(ActivationMethodManager.isEnabled(ctx, 6));
        assertEquals(-1, ActivationMethodManager.getTimestampTimer(ctx));
    }
}

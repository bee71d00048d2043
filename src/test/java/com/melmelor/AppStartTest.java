package com.melmelor;

import static org.junit.Assert.assertTrue;

import com.melmelor.jobs.JobsBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends JobsBase {
    @Test
    public void appStartsAndAnswersOnItsChannel() {
        String out = run("isLogged", "noSuchMethod {}");
        assertTrue(out, out.contains("isLogged -> false"));
        assertTrue(out, out.contains("noSuchMethod -> notImplemented"));
    }
}

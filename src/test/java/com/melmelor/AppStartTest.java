package com.melmelor;

import static org.junit.Assert.assertTrue;

import com.melmelor.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Host host;

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    @Test
    public void appStartsAndAnswersOnItsChannel() throws Exception {
        host = new Host(new PrintStream(printed, true)).start("stubs/sample-data.json");
        host.line("isLogged");
        host.line("noSuchMethod {}");
        String out = printed.toString();
        assertTrue(out, out.contains("isLogged -> false"));
        assertTrue(out, out.contains("noSuchMethod -> notImplemented"));
    }
}

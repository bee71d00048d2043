// Part of the start: the Robolectric session in which the host runs the app. Start.main runs it;
// the calls file comes through the system property "melmelor.calls" (standard input when empty)
// and the seed of the web-services stand-in through "melmelor.seed".
package com.melmelor.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class StartSession {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("melmelor.calls", "");
        Host host = new Host(System.out).start(System.getProperty("melmelor.seed", "stubs/sample-data.json"));
        try (BufferedReader reader = new BufferedReader(calls.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(calls))) {
            host.run(reader);
        } finally {
            host.stop();
        }
    }
}

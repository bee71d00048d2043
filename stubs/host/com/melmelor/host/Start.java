// The start: runs the app under Robolectric with the host playing Android and Dart.
//   java ... com.melmelor.host.Start [CALLS_FILE [SEED_JSON]]
package com.melmelor.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("melmelor.calls", args[0]);
        if (args.length > 1) System.setProperty("melmelor.seed", args[1]);
        Result result = new JUnitCore().run(Request.method(StartSession.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * Shared setup for the job tests. Before each test it starts a fresh Host on the sample data,
 * printing into a shared buffer, and stops it afterwards. Helpers send command lines, then wait
 * for expected text by stepping the host's time rather than the wall clock. Prompts and tokens are
 * read back from the printed output.
 */
package com.melmelor.jobs;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.melmelor.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start's host for the job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {
    /**
     * The sign-in line for ana; tests pass it to run wherever they need her logged in.
     */
    protected static final String ANA = "loginUser {\"user\":\"ana@example.com\",\"password\":\"secret1\"}";
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected Host host;

    @Before
    public void start() throws Exception {
        host = new Host(new PrintStream(printed, true)).start("stubs/sample-data.json");
        host.realTime = false;
    }

    @After
    public void stop() throws InterruptedException {
        host.stop();
    }

    /**
     * Sends each line in order and returns the whole output so far, including output from earlier
     * lines.
     */
    protected String run(String... lines) {
        for (String line : lines) host.line(line);
        return printed.toString();
    }

    /** Lets the network answer (as Host.invoke does) until done holds. */
    protected void await(BooleanSupplier done) {
        // Steps at most 500 times through host.passTime(20, true) and stops once done holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) host.passTime(20, true);
        assertTrue(printed.toString(), done.getAsBoolean());
    }

    /** Each text is printed, at once or once the network answers. */
    protected void has(String... texts) {
        for (String text : texts) await(() -> printed.toString().contains(text));
    }

    protected String token(String answer) {
        // Quotes the answer literally and captures the word characters inside the quoted string
        // that follows it. For example, `login -> callbackReturn["abc123",true]` yields abc123 for
        // the answer `login -> callbackReturn[`.
        Pattern pattern = Pattern.compile(Pattern.quote(answer) + "\"(\\w+)\"");
        Matcher[] m = {null};
        // The array lets the lambda keep its matcher; because await checks done once more at the
        // end, m[0] is a matcher whose find succeeded.
        await(() -> (m[0] = pattern.matcher(printed.toString())).find());
        return m[0].group(1);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }
}

/*
 * Runs the app's web-service client against a JDK HttpServer on a free loopback port, which
 * decodes each request body as form fields and answers JSON chosen by path and fields. Callbacks
 * record strings in results. The await method fills results by idling the main looper between
 * polls, so work posted there runs. The tests check which callback each server answer reaches.
 */
package com.melmelor.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.melmelor.database.model.Contract;
import com.melmelor.managers.FlowerManager;
import com.melmelor.services.callbacks.CallbackGetContracts;
import com.melmelor.services.callbacks.CallbackLogin;
import com.melmelor.services.callbacks.CallbackSendLocation;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Envelope rules of the client against a tiny server: login answers ERROR for a wrong password,
 * PHONE_NOT_FOUND for a "nophone" e-mail, else OK with a token; other calls answer ERROR without
 * session token "good", GROUP_FINISHED for a location out of range, else OK with one contract.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerTest {
    private HttpServer server;
    private Application app;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when BASE is set, so no
        // fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws/", exchange -> {
            Map<String, String> f = new HashMap<>();
            // Splits the body into form fields. The limit of 2 keeps any '=' inside a value, a
            // field without '=' maps to an empty string, and a field that is not sent stays
            // absent, so get returns null.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                f.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body = answer(exchange.getRequestURI().getPath(), f).getBytes(UTF_8);
            // The length is known up front, so the response goes out with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // BASE is a static the client builds its URLs from, so each test points it at its own
        // server's port.
        ServiceConstants.URL.BASE = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once, before the next test starts its own server.
        server.stop(0);
    }

    private static String answer(String path, Map<String, String> f) {
        String error = "{\"status\":\"ERROR\",\"message\":\"%s\"}";
        if (path.endsWith(ServiceConstants.URL.LOGIN)) {
            // The test hands in the hash itself, so a match shows the client sends the password
            // field unchanged; any other hash gets the Wrong password error.
            if (!f.get("password").equals(FlowerManager.toSHA1("secret"))) return String.format(error, "Wrong password");
            if (f.get("email").startsWith("nophone")) return "{\"status\":\"PHONE_NOT_FOUND\",\"message\":\"No phone\"}";
            return "{\"status\":\"OK\",\"sessionToken\":\"t-" + f.get("phone") + f.get("OS") + "\",\"firstLogin\":true}";
        }
        // Every call except login needs the form field sessionToken to equal "good". The client
        // takes it from the default preference "token", which the test sets between its two
        // contract calls.
        if (!"good".equals(f.get("sessionToken"))) return String.format(error, "Invalid session token");
        if (path.endsWith(ServiceConstants.URL.SEND_LOCATION))
            return "1".equals(f.get("userInRange")) ? "{\"status\":\"OK\"}" : "{\"status\":\"GROUP_FINISHED\",\"message\":\"x\"}";
        // The test prints the id and then the state, so C1 with state 1 shows as C11.
        return "{\"status\":\"OK\",\"contracts\":[{\"contract_id\":\"C1\",\"state\":1,\"dateIni\":5}]}";
    }

    /**
     * Polls at most 1000 times, 10 ms apart (about ten seconds), and fails with the recorded
     * results as the message if the count is still not reached.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void loginBranches() throws Exception {
        String sha1 = FlowerManager.toSHA1("secret");
        // Pins toSHA1 to the lowercase hex SHA-1 digest of "secret".
        assertEquals("e5e9fa1ba31ecd1ae84f75caaa474f3a663f05f4", sha1);
        login("ana@x", sha1);
        login("nophone@x", sha1);
        login("ana@x", FlowerManager.toSHA1("other"));
        // The three logins are awaited together, so their answers may arrive in any order; the
        // TreeSet sorts them before the comparison.
        await(3);
        assertEquals("[error Wrong password, ok t-000000 true, phone No phone]", new TreeSet<>(results).toString());
    }

    private void login(String email, String password) {
        ServiceManager.login(app, email, password, "00000", "00", "push", new CallbackLogin() {
            public void loginCorrect(String token, boolean firstLogin) { results.add("ok " + token + " " + firstLogin); }
            public void phoneNotFound(String message) { results.add("phone " + message); }
            public void error(String message) { results.add("error " + message); }
        });
    }

    @Test
    public void tokenAndStatuses() throws Exception {
        CallbackGetContracts contracts = new CallbackGetContracts() {
            public void finish(ArrayList<Contract> list) { results.add("contracts " + list.get(0).getContract_id() + list.get(0).getState()); }
            public void error(String message) { results.add("error " + message); }
        };
        // No token is saved yet, so this first call gets Invalid session token.
        ServiceManager.getContracts(app, contracts);
        await(1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "good").commit();
        ServiceManager.getContracts(app, contracts);
        await(2);
        CallbackSendLocation location = new CallbackSendLocation() {
            public void finish() { results.add("sent"); }
            public void groupFinished() { results.add("finished"); }
            public void error(String message) { results.add("error " + message); }
        };
        ServiceGroupsManager.sendLocation(app, 7, false, "1.0", "2.0", location);
        await(3);
        ServiceGroupsManager.sendLocation(app, 7, true, "1.0", "2.0", location);
        await(4);
        // Each await comes before the next call, which keeps results in call order, so a plain
        // list comparison holds.
        assertEquals("[error Invalid session token, contracts C11, finished, sent]", results.toString());
    }
}

package com.melmelor.host;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** The stand-in's refusals: login's error branches, a bad session token. */
public class WebServicesStandInTest {
    private static final String ANA_SHA1 = "00cafd126182e8a9e7c01bb2f0dfd00496be724f";
    private WebServicesStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new WebServicesStandIn(Paths.get("stubs/sample-data.json"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject post(String endpoint, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String status(JsonObject a) {
        return a.get("status").getAsString() + (a.has("message") ? ": " + a.get("message").getAsString() : "");
    }

    @Test
    public void loginRefusals() throws Exception {
        assertEquals("ERROR: Wrong password", status(post("DRS_001_LOGIN.php", "email", "ana@example.com", "password", "0000", "phone", "00000")));
        assertEquals("ERROR: No account with the e-mail x@example.com", status(post("DRS_001_LOGIN.php", "email", "x@example.com", "password", ANA_SHA1)));
        assertEquals("ERROR: Password is empty", status(post("DRS_001_LOGIN.php", "email", "ana@example.com", "password", "")));
        assertEquals("PHONE_NOT_FOUND: The account has no phone number", status(post("DRS_001_LOGIN.php", "email", "marta@example.com",
                "password", "418ee516f1cb095c50ff2f10a76192889c281f3a", "phone", "00000", "prefix", "00")));
        JsonObject ok = post("DRS_001_LOGIN.php", "email", "ana@example.com", "password", ANA_SHA1, "phone", "00000", "prefix", "00");
        assertEquals("OK", status(ok));
        assertEquals("OK", status(post("DRS_003_GET_USER_INFO.php", "sessionToken", ok.get("sessionToken").getAsString())));
    }

    @Test
    public void badSessionToken() throws Exception {
        assertEquals("ERROR: Invalid session token", status(post("DRS_003_GET_USER_INFO.php", "sessionToken", "forged")));
        assertEquals("ERROR: Invalid session token", status(post("DRS_020_SEND_ALARM.php", "type", "0")));
    }
}

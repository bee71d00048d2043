/*
 * Drives the account channel methods through JobsBase and checks the printed answers with has,
 * plus what ends up in preferences, the web-services host and ServiceConstants. Each command is a
 * method name followed by its JSON argument, and "call X.y" lines invoke the bridge classes
 * instead. Commands run in the order listed, so later results depend on earlier ones: ANA must
 * come first for anything that needs a session. The tests cover sign-in and sign-out, user data
 * and profile completeness, account changes, password recovery, contracts, environment switching,
 * video upload, and one error answer per missing or rejected input.
 */
package com.melmelor.jobs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmelor.bridge.ClientFunctions;
import com.melmelor.services.GroupsLocationService;
import com.melmelor.services.ServiceConstants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Account, contracts, environment and video calls through the channel, against the web-services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobsBase {

    @Test
    public void signIn() {
        // Expected output: not logged in at first, the first ANA login answers true, and the
        // repeated ANA login answers false.
        run("isLogged", ANA, ANA);
        has("isLogged -> false\nloginUser -> true\nloginUser -> false");
        // A successful login leaves a non-empty token and stores the e-mail address as the userId.
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("ana@example.com", prefs().getString("userId", null));
    }

    @Test
    public void signOut() {
        // Downloading groups and starting fall detection leave GroupsLocationService running, so
        // the test can check that logout stops it.
        run(ANA, "downloadContracts", "downloadGroups", "startFallDetection");
        assertTrue(host.isRunning(GroupsLocationService.class));
        run("logoutUser", "isLogged", "getContract", "isFallEnabled");
        // After logout the contracts read as an empty list, fall detection is off, and the token
        // is reset to an empty string rather than removed.
        has("logoutUser -> null", "isLogged -> false", "getContract -> []", "isFallEnabled -> false");
        assertFalse(host.isRunning(GroupsLocationService.class));
        assertEquals("", prefs().getString("token", null));
    }

    @Test
    public void userData() {
        // downloadUserData must run before the getters, since they read what the download stored.
        run(ANA, "downloadUserData", "getUser", "getAllergies", "getMedical", "getMedicalUserInfo");
        has("downloadUserData -> true", "\"name\":\"Ana\"",
                "getAllergies -> [\"pollen\",\"penicillin\"]", "getMedical -> [\"hypertension\"]",
                "getMedicalUserInfo -> [\"lives alone\"]");
    }

    @Test
    public void profile() {
        // 8 of the 9 counted fields are filled in the seed; clearing gender leaves 7.
        run(ANA, "downloadUserData", "getProfilePercentage");
        // The expected text is Java's string form of the double 8.0 / 9, so the answer must be
        // that exact fraction, not a rounded percentage.
        has("getProfilePercentage -> " + 8.0 / 9);
        // The update changes the name, clears gender, replaces allergies, empties medical and sets
        // the important info. The surname is not in the update, and "Garcia" is still expected
        // afterward, so fields the update leaves out are kept.
        run("updateUser {\"user\":{\"userName\":\"ana@example.com\",\"name\":\"Anita\",\"gender\":\"\"},"
                + "\"allergies\":[\"dust\"],\"medical\":[],\"importantInfo\":[\"glasses\"]}",
                "downloadUserData", "getUser", "getAllergies", "getMedical", "getMedicalUserInfo", "getProfilePercentage");
        has("updateUser -> \"User successfully updated\"", "\"name\":\"Anita\"", "\"surname\":\"Garcia\"",
                "getAllergies -> [\"dust\"]", "getMedical -> []", "getMedicalUserInfo -> [\"glasses\"]",
                "getProfilePercentage -> " + 7.0 / 9);
    }

    @Test
    public void account() {
        // updatePassword changes Ana's password, so the later ANA login with her old password must
        // fail. hashPassword of "secret1" is expected to print the fixed digest checked below.
        run(ANA, "updateQA {\"question\":\"Pet?\",\"answer\":\"Rex\"}", "userLanguageUpdate {\"userLanguage\":\"en\"}",
                "updatePassword {\"password\":\"newsecret\"}", "hashPassword {\"password\":\"secret1\"}",
                "downloadUserData", "getUser", ANA, "loginUser {\"user\":\"ana@example.com\",\"password\":\"newsecret\"}",
                "loginUser {\"user\":\"luis@example.com\",\"password\":\"secret2\"}", "call ClientFunctions.getBeneficiaries");
        has("updateQA -> \"User successfully updated\"", "userLanguageUpdate -> \"User successfully updated\"",
                "updatePassword -> \"User successfully updated\"", "hashPassword -> \"00cafd126182e8a9e7c01bb2f0dfd00496be724f\"",
                "\"securityQuestion\":\"Pet?\"", "\"securityAnswer\":\"Rex\"",
                "loginUser -> error ERROR Wrong password\nloginUser -> false", "\"idioma\":\"en\"");
    }

    @Test
    public void passwordRecovery() {
        // The first request uses a wrong PIN and must fail. The second uses the seed PIN and
        // prints a recovery token.
        run("recoveryPassword {\"email\":\"ana@example.com\",\"pin\":\"0000\"}",
                "recoveryPassword {\"email\":\"ana@example.com\",\"pin\":\"1234\"}", "getRecoveryToken");
        // Reads the token printed after this prefix; getRecoveryToken is then expected to print
        // the same value.
        String token = token("recoveryPassword -> ");
        String newPassword = "newPassword {\"password\":\"fresh1\",\"token\":\"" + token + "\"}";
        // A made-up token is refused, the real one is accepted once, and the same real token is
        // refused the second time. Then the old password fails, "fresh1" logs in, and the stored
        // recovery token reads as empty.
        run("newPassword {\"password\":\"fresh1\",\"token\":\"nope\"}", newPassword, newPassword,
                ANA, "loginUser {\"user\":\"ana@example.com\",\"password\":\"fresh1\"}", "getRecoveryToken");
        has("recoveryPassword -> error ERROR Wrong PIN", "getRecoveryToken -> \"" + token,
                "newPassword -> error ERROR Unknown or used recovery token\nnewPassword -> null\n"
                        + "newPassword -> error ERROR Unknown or used recovery token",
                "loginUser -> error ERROR Wrong password\nloginUser -> true", "getRecoveryToken -> \"\"");
    }

    @Test
    public void contracts() {
        run(ANA, "isLogged", "downloadContracts", "getContract", "isLogged");
        // isLogged stays false right after the ANA login and turns true only once the contracts
        // are downloaded.
        has("isLogged -> false\ndownloadContracts -> true", "\"contractId\":\"HM-2024-0001\",\"country\":\"ES\"",
                "\"contractId\":\"HM-2020-0042\"", "isLogged -> true");
    }

    @Test
    public void environment() {
        // The environment choice is saved in the "helpMePreferences" file under "environment".
        SharedPreferences saved = host.app.getSharedPreferences("helpMePreferences", Context.MODE_PRIVATE);
        // "preprod" selects BASE_LOCAL, which is both saved and applied to the static
        // ServiceConstants.URL.BASE.
        run("setEnvironment \"preprod\"");
        has("setEnvironment -> \"PREPROD ENVIRONMENT SET\"");
        assertEquals(ServiceConstants.URL.BASE_LOCAL, saved.getString("environment", null));
        assertEquals(ServiceConstants.URL.BASE_LOCAL, ServiceConstants.URL.BASE);
        // Any other value selects production, whose URL is saved and applied the same way.
        run("setEnvironment \"anything\"");
        has("setEnvironment -> \"PRODUCTION ENVIRONMENT SET\"");
        String prod = saved.getString("environment", null);
        assertNotEquals(ServiceConstants.URL.BASE_LOCAL, prod);
        assertEquals(prod, ServiceConstants.URL.BASE);
        ServiceConstants.URL.BASE = ServiceConstants.URL.BASE_PRE; // a restart starts from the built-in base
        // Running the application's onCreate again must restore BASE from the saved preference,
        // replacing the built-in value set just above.
        host.app.onCreate();
        assertEquals(prod, ServiceConstants.URL.BASE);
    }

    @Test
    public void video() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // The bytes include 0xff and a zero so the upload check catches any change to the raw file
        // content.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 42};
        Files.write(clip.toPath(), bytes);
        run(ANA, "call MainActivity.sendVideo [\"" + clip + "\"]");
        // On success, the videosent channel reports success and then endOfStream, and the callback
        // is invoked with no arguments.
        has("videosent success null\ndart <- com.melmelor/videosent endOfStream", "MainActivity.sendVideo -> invoke[]");
        assertArrayEquals(bytes, host.webServices.getVideos("ana@example.com").get(0));
        // A path that does not exist, and then an upload after logout, each report their error
        // both on videosent and to the callback.
        run("call MainActivity.sendVideo [\"" + clip + ".gone\"]", "logoutUser", "call MainActivity.sendVideo [\"" + clip + "\"]");
        has("videosent error \"VIDEOSENTERROR Video file could not be read", "invoke[\"Video file could not be read",
                "videosent error \"VIDEOSENTERROR Invalid session token\"", "invoke[\"Invalid session token\"]");
        // Neither failed attempt stored a video; only the first upload is there.
        assertEquals(1, host.webServices.getVideos("ana@example.com").size());
    }

    @Test
    public void errorAnswers() {
        prefs().edit().putString("token", "stale-session").commit(); // a session the server no longer knows
        // Each of the first commands leaves out one required argument. Then come a wrong password,
        // an unknown e-mail, and the "marta" account, which answers PHONENOTFOUND. The session
        // calls fail because the stale token is unknown to the server.
        run("loginUser {\"password\":\"secret1\"}", "loginUser {\"user\":\"ana@example.com\"}",
                "recoveryPassword {\"pin\":\"1234\"}", "recoveryPassword {\"email\":\"ana@example.com\"}",
                "newPassword {\"token\":\"t\"}", "newPassword {\"password\":\"p\"}", "hashPassword {}", "setEnvironment",
                "updateUser {\"allergies\":[],\"medical\":[],\"importantInfo\":[]}",
                "updateUser {\"user\":{},\"medical\":[],\"importantInfo\":[]}",
                "updateUser {\"user\":{},\"allergies\":[],\"importantInfo\":[]}",
                "updateUser {\"user\":{},\"allergies\":[],\"medical\":[]}",
                "loginUser {\"user\":\"ana@example.com\",\"password\":\"secret9\"}",
                "loginUser {\"user\":\"nobody@example.com\",\"password\":\"secret1\"}",
                "loginUser {\"user\":\"marta@example.com\",\"password\":\"secret3\"}",
                "downloadUserData", "downloadContracts", "updateQA {\"question\":\"q\",\"answer\":\"a\"}",
                "recoveryPassword {\"email\":\"nobody@example.com\",\"pin\":\"1234\"}");
        has("loginUser -> error EMAILEMPTY", "loginUser -> error PASSWORDEMPTY",
                "recoveryPassword -> error EMAILEMPTY", "recoveryPassword -> error PINEMPTY",
                "newPassword -> error PASSWORDEMPTY", "newPassword -> error TOKENEMPTY",
                "hashPassword -> error HASHPASSWORDERROR", "setEnvironment -> error ENVIRONMENT EMPTY",
                "updateUser -> error UPDATEUSERERROR User should not be null",
                "updateUser -> error UPDATEUSERERROR Allergies should not be null",
                "updateUser -> error UPDATEUSERERROR Medical List should not be null",
                "updateUser -> error UPDATEUSERERROR Important Info should not be null",
                "loginUser -> error ERROR Wrong password", "loginUser -> error ERROR No account with the e-mail",
                "loginUser -> error PHONENOTFOUND", "downloadUserData -> error ERROR Invalid session token",
                "downloadContracts -> error GETCONTRACTSERROR Invalid session token",
                "updateQA -> error UPDATEUSERERROR Invalid session token", "recoveryPassword -> error ERROR No account");
    }
}

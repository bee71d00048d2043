/*
 * Calls the library's ClientFunctions entry points through "call ClientFunctions.<method> [args]"
 * lines and checks the callbacks they print. It also checks the token, userId and mmmUserId kept
 * in default shared preferences and the user downloaded into the database. Sign-in is covered by
 * password, by external token, by caregiver id and by the device through helpContract, followed by
 * the data downloads and the caregiver and beneficiary queries. Each sign-in is checked by waiting
 * for its callback, comparing the stored preferences and reading the stored user back.
 */
package com.melmelor.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ClientFunctions, the library's calls, through `call` lines. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends JobsBase {
    /**
     * The first two arguments are the user and password; the other three are the same for every
     * login.
     */
    private static final String LOGIN = "call ClientFunctions.login [\"%s\",\"%s\",\"00000\",\"00\",\"\"]";

    /** The user the library's downloadUserData stored, read back through the channel. */
    private void userStored(String name) {
        // Waits until the library has stored a user, then prints it with getUser and looks for the
        // name.
        await(() -> host.activity.getDatabaseHelper().getUser() != null);
        run("getUser");
        has("\"name\":\"" + name + "\"");
    }

    @Test
    public void librarySignIns() {
        run(String.format(LOGIN, "ana@example.com", "secret9"), String.format(LOGIN, "marta@example.com", "secret3"));
        // A wrong password and an account with no phone number both fail with a message and false.
        has("login -> callbackReturn[\"Wrong password\",false]", "login -> callbackReturn[\"The account has no phone number\",false]");
        run(String.format(LOGIN, "ana@example.com", "secret1"));
        // The token printed in the login callback is the same one kept in preferences.
        assertEquals(token("ClientFunctions.login -> callbackReturn["), prefs().getString("token", null));
        assertEquals("ana@example.com", prefs().getString("userId", null));
        userStored("Ana");
        // After logout no contract is left, an unknown token is refused, and ana cannot sign in as
        // a caregiver.
        run("call ClientFunctions.logout", "getContract", "call ClientFunctions.loginWithToken [\"nobody\"]",
                "call ClientFunctions.loginWithMMMCaregiver [\"mmm-ana-7f3a\"]");
        has("logout -> callbackReturn[\"success\",true]", "getContract -> []",
                "loginWithToken -> callbackReturn[\"Unknown external user\",false]",
                "loginWithMMMCaregiver -> callbackReturn[\"The account is nobody's caregiver\",false]");
        // Logout leaves the token as an empty string rather than removing it.
        assertEquals("", prefs().getString("token", null));
        run("call ClientFunctions.loginWithToken [\"mmm-ana-7f3a\"]");
        assertEquals(token("loginWithToken -> callbackReturn["), prefs().getString("token", null));
        assertEquals("HM-2024-0001", prefs().getString("userId", null)); // the contract number
        // Signing in with an external token keeps that token as mmmUserId.
        assertEquals("mmm-ana-7f3a", prefs().getString("mmmUserId", null));
        userStored("Ana");
        // Luis's caregiver id signs in, and the user stored is then Luis.
        run("call ClientFunctions.logout", "call ClientFunctions.loginWithMMMCaregiver [\"mmm-luis-91c2\"]");
        assertEquals(token("loginWithMMMCaregiver -> callbackReturn["), prefs().getString("token", null));
        userStored("Luis");
    }

    @Test
    public void helpContract() {
        run("call ClientFunctions.helpContract [{}]"); // a device the server doesn't know yet
        // For a device the server does not know, the callback receives null.
        has("helpContract -> callback[null]");
        // Ana signs in and out first, so the device is known and helpContract signs her in again.
        run(ANA, "logoutUser", "call ClientFunctions.helpContract [{}]"); // this device signed in before
        assertEquals(token("helpContract -> callback["), prefs().getString("token", null));
        assertEquals("ana@example.com", prefs().getString("userId", null));
        userStored("Ana");
    }

    @Test
    public void libraryDownloads() {
        run("call ClientFunctions.downloadContracts");
        // Before any login, downloadContracts only shows a toast.
        assertEquals("User must log in first. Token not valid.", ShadowToast.getTextOfLatestToast());
        run(ANA);
        // downloadUserData is passed the token that ana's login left in preferences.
        run("call ClientFunctions.downloadUserData [\"" + prefs().getString("token", "") + "\"]",
                "call ClientFunctions.downloadContracts");
        await(() -> prefs().getBoolean("logged", false));
        userStored("Ana");
        run("getContract", "isLogged");
        has("\"contractId\":\"HM-2024-0001\"", "isLogged -> true");
    }

    @Test
    public void caregiverAndBeneficiaryQueries() {
        // Before login getCaregivers returns null and false. After ana signs in, sendAlarm creates
        // alarm 2, which then heads her histories and is her active alarm.
        run("call ClientFunctions.getCaregivers", ANA, "sendAlarm {\"type\":0,\"lat\":\"40.4\",\"lng\":\"-3.7\",\"battery\":80.0}",
                "call ClientFunctions.getAlarmHistories", "call ClientFunctions.getActiveAlarm", "call ClientFunctions.getCaregivers");
        has("getCaregivers -> callbackReturn[null,false]", "getAlarmHistories -> callbackReturn[[{\"id\":\"2\"",
                "\"ha_finalizado\":\"0\"", "},{\"id\":\"1\",", "getActiveAlarm -> callbackReturn[{\"chatRoom\":\"room-2\",\"id\":\"2\"",
                "getCaregivers -> callbackReturn[[{\"id\":\"1002\",\"nombre\":\"Luis\"");
        // As Luis, the caregiver of 1001, he can read Ana's alarms. 1003 gives null and false, and
        // his own active-alarm query gives null with true.
        run("loginUser {\"user\":\"luis@example.com\",\"password\":\"secret2\"}", "call ClientFunctions.getBeneficiaries",
                "call ClientFunctions.getBeneficiaryAlarmHistories [\"1001\"]", "call ClientFunctions.getBeneficiaryActiveAlarm [\"1001\"]",
                "call ClientFunctions.getBeneficiaryActiveAlarm [\"1003\"]", "call ClientFunctions.getActiveAlarm");
        has("getBeneficiaries -> callbackReturn[[{\"id\":\"1001\",\"nombre\":\"Ana\"",
                "getBeneficiaryAlarmHistories -> callbackReturn[[{\"id\":\"2\"",
                "getBeneficiaryActiveAlarm -> callbackReturn[{\"chatRoom\":\"room-2\"",
                "getBeneficiaryActiveAlarm -> callbackReturn[null,false]", "getActiveAlarm -> callbackReturn[null,true]");
    }
}

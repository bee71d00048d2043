/*
 * Tests DatabaseHelper on the Robolectric application context, writing rows and reading them back
 * through the helper's own getters. It covers three areas: the replace and delete-and-insert
 * methods, which must drop earlier rows instead of adding to them; the active-contract filter by
 * state and dates; and beacon lookup and removal. JUnit builds a new test instance for each
 * method, so each test gets its own helper object. The two static builders at the end set only the
 * fields the assertions depend on.
 */
package com.melmelor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melmelor.database.model.Contract;
import com.melmelor.database.model.GGroup;
import com.melmelor.database.model.UserBeacons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000. It is used to place contract start
     * and end dates around the current time.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void replaceReplacesListsContractsAndGroups() {
        db.replaceAllAllergies(new ArrayList<>(Arrays.asList("pollen", "nuts")));
        // The second call must replace the first list, not add to it, so only "milk" is left.
        db.replaceAllAllergies(new ArrayList<>(Arrays.asList("milk")));
        assertEquals(Arrays.asList("milk"), db.getAllAllergiesToString());
        db.replaceAllHealthInfo(new ArrayList<>(Arrays.asList("a")));
        // A null list clears the table just as an empty one would, leaving zero rows.
        db.replaceAllHealthInfo(null);
        assertEquals(0, db.getAllHealthInfoToString().size());

        // Two identical contracts are written first, so the check below also shows that duplicates
        // are dropped when the table is replaced.
        db.replaceContracts(new ArrayList<>(Arrays.asList(contract(1, null, null), contract(1, null, null))));
        db.replaceContracts(new ArrayList<>(Arrays.asList(contract(2, null, null))));
        assertEquals(1, db.getContracts().size());
        // A state of 2 proves the row that is read back comes from the second call.
        assertEquals(2, (int) db.getContracts().get(0).getState());

        db.deleteAndInsertListGroups(new ArrayList<>(Arrays.asList(group(7), group(8))));
        db.deleteAndInsertListGroups(new ArrayList<>(Arrays.asList(group(9))));
        assertEquals(1, db.getGroups().size());
        // Group 7 came only from the first list, so it must be gone after the replace.
        assertNull(db.getGroup(7));
        // The group passed to deleteGroup is the one read back from the database, not a newly
        // built object.
        db.deleteGroup(db.getGroup(9));
        assertEquals(0, db.getGroups().size());
    }

    @Test
    public void activeContractsAreValidAndInTheirDates() {
        long now = System.currentTimeMillis();
        Contract active = contract(1, now - DAY, now + DAY);
        Contract open = contract(1, null, null);
        // Only two of these five contracts should count as active: the one whose dates span now,
        // and the one with no dates. The rest are state 1 but already expired, state 1 but not yet
        // started, or state 0 within range.
        db.replaceContracts(new ArrayList<>(Arrays.asList(active, open,
                contract(1, now - 2 * DAY, now - DAY), // expired
                contract(1, now + DAY, now + 2 * DAY), // not yet started
                contract(0, now - DAY, now + DAY)))); // wrong state
        ArrayList<Contract> result = db.getContractsActive();
        assertEquals(2, result.size());
        // The results keep the order in which the contracts were inserted: the dated one first,
        // then the open one.
        assertEquals(active.getId(), result.get(0).getId());
        assertEquals(open.getId(), result.get(1).getId());
    }

    @Test
    public void beaconsAreFoundAndDeleted() {
        UserBeacons beacon = new UserBeacons();
        beacon.setBeaconID("0A0B,00:11:22:33:44:55");
        beacon.setBeaconName("IBEACON_0A0B,00:11:22:33:44:55");
        db.insertBeacon(beacon);
        // findBeaconByUID returns a count: 1 for the exact id, and 0 for an id that differs only
        // after the comma.
        assertEquals(1, db.findBeaconByUID("0A0B,00:11:22:33:44:55"));
        assertEquals(0, db.findBeaconByUID("0A0B,66:11:22:33:44:55"));
        // getBeacon looks the beacon up by its name rather than its id.
        db.deleteBeacon(db.getBeacon("IBEACON_0A0B,00:11:22:33:44:55"));
        assertEquals(0, db.getAllUserBeacons().size());
        assertNull(db.getBeacon("IBEACON_0A0B,00:11:22:33:44:55"));
    }

    /**
     * Builds a contract with a state and nullable start and end times in milliseconds; a null date
     * leaves that end of the range open.
     */
    private static Contract contract(int state, Long dateIni, Long dateEnd) {
        Contract contract = new Contract();
        contract.setState(state);
        contract.setDateIni(dateIni);
        contract.setDateEnd(dateEnd);
        return contract;
    }

    /**
     * Builds a group with only its id set, which is all the group queries above use.
     */
    private static GGroup group(int idGGroup) {
        GGroup group = new GGroup();
        group.setIdGGroup(idGGroup);
        return group;
    }
}

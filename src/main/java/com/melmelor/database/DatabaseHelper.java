package com.melmelor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melmelor.database.model.Allergies;
import com.melmelor.database.model.Contract;
import com.melmelor.database.model.ContractDao;
import com.melmelor.database.model.DaoMaster;
import com.melmelor.database.model.DaoSession;
import com.melmelor.database.model.GGroup;
import com.melmelor.database.model.GGroupDao;
import com.melmelor.database.model.HealthInfo;
import com.melmelor.database.model.HealthMedical;
import com.melmelor.database.model.SmsSos;
import com.melmelor.database.model.User;
import com.melmelor.database.model.UserBeacons;
import com.melmelor.database.model.UserBeaconsDao;
import com.melmelor.database.upgrade.UpgradeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * The app's greenDAO database (schema version DaoMaster.SCHEMA_VERSION). Every instance works on
 * the one connection of the process, opened through UpgradeHelper, so an older database file is
 * migrated on first use. Sessions keep no identity cache: each read sees what any instance wrote.
 */
public class DatabaseHelper {

    public static final String DATABASE_NAME = "melmelor-db";

    /** Contract.state of a valid contract. */
    public static final int CONTRACT_STATE_ACTIVE = 1;

    private static UpgradeHelper openHelper;
    private static String openPath;

    private final DaoSession daoSession;

    public DatabaseHelper(Context context) {
        daoSession = new DaoMaster(open(context)).newSession(IdentityScopeType.None);
    }

    /**
     * Opens (creating or upgrading) the database once per process and file; a context whose
     * database path differs (another data directory) gets its own helper.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        if (openHelper == null || !path.equals(openPath)) {
            Context appContext = context.getApplicationContext();
            openHelper = new UpgradeHelper(appContext != null ? appContext : context, DATABASE_NAME, null);
            openPath = path;
        }
        return openHelper.getWritableDatabase();
    }

    /* ============ All ============ */

    /** Empties every table (sign out). */
    public void deleteAll() {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                for (AbstractDao<?, ?> dao : daoSession.getAllDaos()) {
                    dao.deleteAll();
                }
            }
        });
    }

    /* ============ User ============ */

    /** Stores user as the only user, replacing the one stored before. */
    public void insertUser(User user) {
        replaceAll(daoSession.getUserDao(), Collections.singletonList(user));
    }

    /** The stored user, or null when nobody is signed in. */
    public User getUser() {
        return first(daoSession.getUserDao().queryBuilder());
    }

    /* ============ Lists of the profile ============ */

    public void replaceAllAllergies(ArrayList<String> names) {
        ArrayList<Allergies> rows = new ArrayList<>();
        for (String name : orEmpty(names)) {
            rows.add(new Allergies(null, name));
        }
        replaceAll(daoSession.getAllergiesDao(), rows);
    }

    public void replaceAllHealthMedical(ArrayList<String> names) {
        ArrayList<HealthMedical> rows = new ArrayList<>();
        for (String name : orEmpty(names)) {
            rows.add(new HealthMedical(null, name));
        }
        replaceAll(daoSession.getHealthMedicalDao(), rows);
    }

    public void replaceAllHealthInfo(ArrayList<String> names) {
        ArrayList<HealthInfo> rows = new ArrayList<>();
        for (String name : orEmpty(names)) {
            rows.add(new HealthInfo(null, name));
        }
        replaceAll(daoSession.getHealthInfoDao(), rows);
    }

    /** The stored allergies, in the order they were given. */
    public ArrayList<String> getAllAllergiesToString() {
        ArrayList<String> names = new ArrayList<>();
        for (Allergies row : daoSession.getAllergiesDao().loadAll()) {
            names.add(row.getName());
        }
        return names;
    }

    /** The stored medical history, in the order it was given. */
    public ArrayList<String> getAllHealthMedicalToString() {
        ArrayList<String> names = new ArrayList<>();
        for (HealthMedical row : daoSession.getHealthMedicalDao().loadAll()) {
            names.add(row.getName());
        }
        return names;
    }

    /** The stored important medical information, in the order it was given. */
    public ArrayList<String> getAllHealthInfoToString() {
        ArrayList<String> names = new ArrayList<>();
        for (HealthInfo row : daoSession.getHealthInfoDao().loadAll()) {
            names.add(row.getName());
        }
        return names;
    }

    /* ============ Contracts ============ */

    /** Replaces the stored contracts; null counts as none. */
    public void replaceContracts(ArrayList<Contract> contracts) {
        replaceAll(daoSession.getContractDao(), orEmpty(contracts));
    }

    public List<Contract> getContracts() {
        return daoSession.getContractDao().loadAll();
    }

    /** The contracts in force now. */
    public ArrayList<Contract> getContractsActive() {
        long now = System.currentTimeMillis();
        QueryBuilder<Contract> query = daoSession.getContractDao().queryBuilder();
        // In force: state == 1 and dateIni <= now <= dateEnd (epoch ms; a null date leaves that side open).
        query.where(ContractDao.Properties.State.eq(CONTRACT_STATE_ACTIVE),
                query.or(ContractDao.Properties.DateIni.isNull(), ContractDao.Properties.DateIni.le(now)),
                query.or(ContractDao.Properties.DateEnd.isNull(), ContractDao.Properties.DateEnd.ge(now)));
        return new ArrayList<>(query.list());
    }

    /* ============ Groups ============ */

    /** Replaces the stored groups; null counts as none. */
    public void deleteAndInsertListGroups(ArrayList<GGroup> groups) {
        replaceAll(daoSession.getGGroupDao(), orEmpty(groups));
    }

    public ArrayList<GGroup> getGroups() {
        return new ArrayList<>(daoSession.getGGroupDao().loadAll());
    }

    /** The stored group with the server id idGroup, or null. */
    public GGroup getGroup(int idGroup) {
        return first(daoSession.getGGroupDao().queryBuilder().where(GGroupDao.Properties.IdGGroup.eq(idGroup)));
    }

    /** Deletes the stored group with group's server id (its row when it has none); null is ignored. */
    public void deleteGroup(GGroup group) {
        if (group == null) {
            return;
        }
        if (group.getIdGGroup() != null) {
            daoSession.getGGroupDao().queryBuilder().where(GGroupDao.Properties.IdGGroup.eq(group.getIdGGroup()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } else if (group.getId() != null) {
            daoSession.getGGroupDao().deleteByKey(group.getId());
        }
    }

    /* ============ Beacons ============ */

    public ArrayList<UserBeacons> getAllUserBeacons() {
        return new ArrayList<>(daoSession.getUserBeaconsDao().loadAll());
    }

    /** How many stored beacons have this beaconID ("UUIDHEX,MAC"); more than 0 means known. */
    public long findBeaconByUID(String beaconID) {
        return daoSession.getUserBeaconsDao().queryBuilder().where(UserBeaconsDao.Properties.BeaconID.eq(beaconID)).count();
    }

    /** The first stored beacon named name, or null. */
    public UserBeacons getBeacon(String name) {
        return first(daoSession.getUserBeaconsDao().queryBuilder().where(UserBeaconsDao.Properties.BeaconName.eq(name)));
    }

    public void insertBeacon(UserBeacons beacon) {
        daoSession.getUserBeaconsDao().insert(beacon);
    }

    /** Deletes the beacon's row (by beaconID when it has no row id); null is ignored. */
    public void deleteBeacon(UserBeacons beacon) {
        if (beacon == null) {
            return;
        }
        if (beacon.getId() != null) {
            daoSession.getUserBeaconsDao().deleteByKey(beacon.getId());
        } else if (beacon.getBeaconID() != null) {
            daoSession.getUserBeaconsDao().queryBuilder().where(UserBeaconsDao.Properties.BeaconID.eq(beacon.getBeaconID()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }

    /* ============ SMS SOS ============ */

    /** Replaces the stored SMS SOS receivers; null counts as none. */
    public void replaceAllSmsSos(ArrayList<SmsSos> smsSos) {
        replaceAll(daoSession.getSmsSosDao(), orEmpty(smsSos));
    }

    /* ============ Helpers ============ */

    /** Empties dao's table and inserts rows, in one transaction. */
    private <T> void replaceAll(final AbstractDao<T, ?> dao, final List<T> rows) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                dao.deleteAll();
                for (T row : rows) {
                    dao.insert(row);
                }
            }
        });
    }

    private static <T> T first(QueryBuilder<T> query) {
        List<T> rows = query.limit(1).list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }
}

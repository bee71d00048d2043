/*
 * Builds one set of DAOs for a single session over a shared database. The constructor copies each
 * DAO configuration prepared by DaoMaster and sets the requested identity scope on the copy. It
 * then constructs each DAO with its copy and this session, and registers the DAO under its entity
 * class. Callers fetch DAOs through the getters afterwards, and each session keeps identity scopes
 * of its own.
 */
package com.melmelor.database.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds one DAO per entity, all on the same database.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are session-private copies of the master's configurations, each carrying this
     * session's identity scope for one entity.
     */
    private final DaoConfig allergiesDaoConfig;
    private final DaoConfig healthMedicalDaoConfig;
    private final DaoConfig healthInfoDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig contractDaoConfig;
    private final DaoConfig gGroupDaoConfig;
    private final DaoConfig userBeaconsDaoConfig;
    private final DaoConfig smsSosDaoConfig;

    private final AllergiesDao allergiesDao;
    private final HealthMedicalDao healthMedicalDao;
    private final HealthInfoDao healthInfoDao;
    private final UserDao userDao;
    private final ContractDao contractDao;
    private final GGroupDao gGroupDao;
    private final UserBeaconsDao userBeaconsDao;
    private final SmsSosDao smsSosDao;

    /**
     * daoConfigMap must hold an entry for all eight DAO classes, as DaoMaster's constructor
     * registers them; a missing entry makes get return null and the clone call throw a
     * NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning first means the identity scope set on the next line belongs to this session's
        // copy and not to the master's shared entry.
        allergiesDaoConfig = daoConfigMap.get(AllergiesDao.class).clone();
        // With IdentityScopeType.Session the scope caches loaded entities by key, so repeated
        // loads return the same object; with None no cache is kept.
        allergiesDaoConfig.initIdentityScope(type);
        healthMedicalDaoConfig = daoConfigMap.get(HealthMedicalDao.class).clone();
        healthMedicalDaoConfig.initIdentityScope(type);
        healthInfoDaoConfig = daoConfigMap.get(HealthInfoDao.class).clone();
        healthInfoDaoConfig.initIdentityScope(type);
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);
        contractDaoConfig = daoConfigMap.get(ContractDao.class).clone();
        contractDaoConfig.initIdentityScope(type);
        gGroupDaoConfig = daoConfigMap.get(GGroupDao.class).clone();
        gGroupDaoConfig.initIdentityScope(type);
        userBeaconsDaoConfig = daoConfigMap.get(UserBeaconsDao.class).clone();
        userBeaconsDaoConfig.initIdentityScope(type);
        smsSosDaoConfig = daoConfigMap.get(SmsSosDao.class).clone();
        smsSosDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every configuration is ready, and each DAO keeps a
        // reference to this session.
        allergiesDao = new AllergiesDao(allergiesDaoConfig, this);
        healthMedicalDao = new HealthMedicalDao(healthMedicalDaoConfig, this);
        healthInfoDao = new HealthInfoDao(healthInfoDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        contractDao = new ContractDao(contractDaoConfig, this);
        gGroupDao = new GGroupDao(gGroupDaoConfig, this);
        userBeaconsDao = new UserBeaconsDao(userBeaconsDaoConfig, this);
        smsSosDao = new SmsSosDao(smsSosDaoConfig, this);

        // Registering by entity class lets the base session's generic methods, such as insert or
        // load, pick the right DAO from an entity's type.
        registerDao(Allergies.class, allergiesDao);
        registerDao(HealthMedical.class, healthMedicalDao);
        registerDao(HealthInfo.class, healthInfoDao);
        registerDao(User.class, userDao);
        registerDao(Contract.class, contractDao);
        registerDao(GGroup.class, gGroupDao);
        registerDao(UserBeacons.class, userBeaconsDao);
        registerDao(SmsSos.class, smsSosDao);
    }

    public AllergiesDao getAllergiesDao() {
        return allergiesDao;
    }

    public HealthMedicalDao getHealthMedicalDao() {
        return healthMedicalDao;
    }

    public HealthInfoDao getHealthInfoDao() {
        return healthInfoDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public ContractDao getContractDao() {
        return contractDao;
    }

    public GGroupDao getGGroupDao() {
        return gGroupDao;
    }

    public UserBeaconsDao getUserBeaconsDao() {
        return userBeaconsDao;
    }

    public SmsSosDao getSmsSosDao() {
        return smsSosDao;
    }

}

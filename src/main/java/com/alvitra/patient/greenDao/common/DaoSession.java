/*
 * Builds a greenDAO session serving only Step entities. It clones the shared StepDao config, gives
 * the clone an identity scope of the requested type, and registers a StepDao built on it. clear()
 * empties that identity cache.
 */
package com.alvitra.patient.greenDao.common;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig stepDaoConfig;

    private final StepDao stepDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so the identity scope set up next belongs to this session alone.
        stepDaoConfig = daoConfigMap.get(StepDao.class).clone();
        stepDaoConfig.initIdentityScope(type);

        stepDao = new StepDao(stepDaoConfig, this);

        registerDao(Step.class, stepDao);
    }
    
    public void clear() {
        stepDaoConfig.getIdentityScope().clear();
    }

    public StepDao getStepDao() {
        return stepDao;
    }

}

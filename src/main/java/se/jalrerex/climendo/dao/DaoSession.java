/*
 * Gives each session its own copies of the three DAO configs and one DAO per table, all sharing
 * the session's database. The identity scope type chosen in DaoMaster.newSession is applied to
 * each copy. registerDao links each entity class to its DAO so the session's generic entity
 * methods can find it.
 */
package se.jalrerex.climendo.dao;

import java.util.Map;

public class DaoSession extends org.greenrobot.greendao.AbstractDaoSession {

    private final org.greenrobot.greendao.internal.DaoConfig currentDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig favouriteDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig recentDaoConfig;

    private final CurrentDao currentDao;
    private final FavouriteDao favouriteDao;
    private final RecentDao recentDao;

    public DaoSession(org.greenrobot.greendao.database.Database db, org.greenrobot.greendao.identityscope.IdentityScopeType type, Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's map untouched and gives this session its own identity scope.
        // The map must hold an entry for each DAO class, or get returns null here.
        currentDaoConfig = daoConfigMap.get(CurrentDao.class).clone();
        currentDaoConfig.initIdentityScope(type);

        favouriteDaoConfig = daoConfigMap.get(FavouriteDao.class).clone();
        favouriteDaoConfig.initIdentityScope(type);

        recentDaoConfig = daoConfigMap.get(RecentDao.class).clone();
        recentDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs are scoped, since each one takes its config
        // at construction.
        currentDao = new CurrentDao(currentDaoConfig, this);
        favouriteDao = new FavouriteDao(favouriteDaoConfig, this);
        recentDao = new RecentDao(recentDaoConfig, this);

        registerDao(CurrentEntity.class, currentDao);
        registerDao(FavouriteEntity.class, favouriteDao);
        registerDao(RecentEntity.class, recentDao);
    }
    
    /**
     * Drops cached entities in all three scopes, so later loads read fresh rows from the database.
     */
    public void clearDataCache() {
        currentDaoConfig.clearIdentityScope();
        favouriteDaoConfig.clearIdentityScope();
        recentDaoConfig.clearIdentityScope();
    }

    public CurrentDao getCurrentDao() {
        return currentDao;
    }

    public FavouriteDao getFavouriteDao() {
        return favouriteDao;
    }

    public RecentDao getRecentDao() {
        return recentDao;
    }

}

package se.jalrerex.climendo.dao;

import java.util.Map;

/**
 * Holds one DAO per entity type, each built from the config taken for its class.
 */
public class DaoSession extends org.a.a.c_2 {

    private final org.a.a.c.a_2 currentDaoConfig;
    private final org.a.a.c.a_2 favouriteDaoConfig;
    private final org.a.a.c.a_2 recentDaoConfig;

    private final CurrentDao currentDao;
    private final FavouriteDao favouriteDao;
    private final RecentDao recentDao;

    /**
     * daoConfigMap must hold entries for all three DAO classes, or the lookups below throw
     * NullPointerException.
     */
    public DaoSession(org.a.a.a.a_2 db, org.a.a.b.d_2 type, Map<Class<? extends org.a.a.a_2<?, ?>>, org.a.a.c.a_2>
            daoConfigMap) {
        super(db);

        // Each config is set up before its DAO is built below, since the DAO constructor receives
        // it.
        currentDaoConfig = daoConfigMap.get(CurrentDao.class).a();
        currentDaoConfig.a(type);

        favouriteDaoConfig = daoConfigMap.get(FavouriteDao.class).a();
        favouriteDaoConfig.a(type);

        recentDaoConfig = daoConfigMap.get(RecentDao.class).a();
        recentDaoConfig.a(type);

        currentDao = new CurrentDao(currentDaoConfig, this);
        favouriteDao = new FavouriteDao(favouriteDaoConfig, this);
        recentDao = new RecentDao(recentDaoConfig, this);

        a(CurrentEntity.class, currentDao);
        a(FavouriteEntity.class, favouriteDao);
        a(RecentEntity.class, recentDao);
    }
    
    /**
     * Acts only on the three configs held by this session.
     */
    public void clearDataCache() {
        currentDaoConfig.c();
        favouriteDaoConfig.c();
        recentDaoConfig.c();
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

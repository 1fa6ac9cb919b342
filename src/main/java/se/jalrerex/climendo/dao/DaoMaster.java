/*
 * Holds schema version 7 and creates or drops the CURRENT, FAVOURITE and RECENT tables in one
 * call. The constructor registers the three DAO classes, which fills the config map that
 * newSession hands to each DaoSession. OpenHelper builds all tables when Android creates a new
 * database file.
 */
package se.jalrerex.climendo.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        CurrentDao.createTable(db, ifNotExists);
        FavouriteDao.createTable(db, ifNotExists);
        RecentDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        CurrentDao.dropTable(db, ifExists);
        FavouriteDao.dropTable(db, ifExists);
        RecentDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because it leaves onUpgrade to subclasses; the version passed to the superclass
     * decides when Android calls it.
     */
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Uses false because onCreate runs only for a new database, where none of the tables
            // exist yet.
            createAllTables(db, false);
        }
    }

    /**
     * Raising this number sends existing databases through the subclass's onUpgrade.
     */
    public static final int SCHEMA_VERSION = 7;

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CurrentDao.class);
        registerDaoClass(FavouriteDao.class);
        registerDaoClass(RecentDao.class);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new org.greenrobot.greendao.database.StandardDatabase(db));
    }

    /**
     * The default Session scope caches loaded entities by key, so loading the same id twice in one
     * session gives the same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, org.greenrobot.greendao.identityscope.IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}

package se.jalrerex.climendo.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Registers the three DAO classes and creates or drops their tables together.
 */
public class DaoMaster extends org.a.a.b_2 {

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.a.a.a.a_2 db, boolean ifNotExists) {
        CurrentDao.createTable(db, ifNotExists);
        FavouriteDao.createTable(db, ifNotExists);
        RecentDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.a.a.a.a_2 db, boolean ifExists) {
        CurrentDao.dropTable(db, ifExists);
        FavouriteDao.dropTable(db, ifExists);
        RecentDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends org.a.a.a.b_2 {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void a(org.a.a.a.a_2 db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false makes creation fail if any of the three tables already exists.
            createAllTables(db, false);
        }
    }

    /**
     * Passed as the version to both the helper and the base constructor, and logged when tables
     * are created.
     */
    public static final int SCHEMA_VERSION = 7;

    /**
     * Every DAO class registered here is looked up by class in DaoSession. A missing registration
     * makes that lookup return null, and the session constructor then throws NullPointerException.
     */
    public DaoMaster(org.a.a.a.a_2 db) {
        super(db, SCHEMA_VERSION);
        a(CurrentDao.class);
        a(FavouriteDao.class);
        a(RecentDao.class);
    }

    /**
     * Wraps the platform SQLiteDatabase so both constructors share the same registration.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new org.a.a.a.d_2(db));
    }

    /**
     * Each call builds a new session with its own DAO instances.
     */
    public DaoSession newSession() {
        return new DaoSession(a, org.a.a.b.d_2.Session, c);
    }
    
}

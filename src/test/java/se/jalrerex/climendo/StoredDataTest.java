/*
 * Tests the app database "climendo-db" through ClimendoApplication's DAO session and
 * WeatherRepository. One test writes a version 6 file by hand, with three tables lacking a
 * forecast city id column. It expects a start to raise the version to 7, keep each row and copy
 * CITY_ID into the forecast city id. The other saves two entities per table on a version 7
 * database, starts again, and compares every getter of what was saved with what loadAll returns.
 */
package se.jalrerex.climendo;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.jalrerex.climendo.dao.CurrentEntity;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.dao.RecentEntity;
import se.jalrerex.climendo.helper.WeatherRepository;

import static org.junit.Assert.assertEquals;

/** The app's database "climendo-db": its schema, its upgrade and the DAOs' column order. */
@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    private final ClimendoApplication app = (ClimendoApplication) RuntimeEnvironment.getApplication();

    private static int version(ClimendoApplication app) {
        // Reads the version straight from the raw SQLiteDatabase behind the DAO session.
        return ((SQLiteDatabase) app.getDao().getDatabase().getRawDatabase()).getVersion();
    }

    /** The getters in column order, joined. */
    private static String columns(Object entity) throws Exception {
        // Joins each getter's value with '|', so a null prints as "null" and a Date in its
        // toString form. A single string comparison then checks all eight columns in this order.
        StringBuilder row = new StringBuilder();
        for (String getter : Arrays.asList("getId", "getCityId", "getForecastCityId", "getName", "getRegion",
                "getCountry", "getCountryCode", "getUpdatedAt")) {
            row.append(entity.getClass().getMethod(getter).invoke(entity)).append('|');
        }
        return row.toString();
    }

    @Test
    public void startUpgradesOldDatabaseKeepingRowsAndCopyingCityId() throws Exception {
        // The open database is closed before its file is deleted, so the next onCreate opens the
        // hand-made file.
        app.getDao().getDatabase().close();
        app.deleteDatabase("climendo-db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("climendo-db"), null);
        int cityId = 100;
        for (String table : Arrays.asList("CURRENT", "FAVOURITE", "RECENT")) {
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, CITY_ID INTEGER NOT NULL UNIQUE,"
                    + " NAME TEXT, REGION TEXT, COUNTRY TEXT, COUNTRY_CODE TEXT, UPDATED_AT INTEGER NOT NULL)");
            // The pre-increment gives the rows city ids 101, 102 and 103 for CURRENT, FAVOURITE
            // and RECENT, each with _id 1 and UPDATED_AT 1000.
            old.execSQL("INSERT INTO " + table + " VALUES (1, " + ++cityId + ", 'n', 'r', 'c', 'cc', 1000)");
        }
        // Version 6 is below the schema 7 asserted after the start, so the start has to upgrade
        // this file.
        old.setVersion(6);
        old.close();

        app.onCreate();

        assertEquals(7, version(app));
        WeatherRepository repository = new WeatherRepository(app);
        // The expected text columns and a Date(1000) matching the stored UPDATED_AT; both sides
        // are formatted in the same time zone.
        String rest = "|n|r|c|cc|" + new Date(1000) + "|";
        // For CURRENT: id 1, city id 101, then 101 again as the copied forecast city id.
        assertEquals("1|101|101" + rest, columns(repository.getCurrent()));
        assertEquals("1|102|102" + rest, columns(repository.queryFavourites(true).get(0)));
        assertEquals("1|103|103" + rest, columns(repository.queryRecent(true).get(0)));
    }

    @Test
    public void daosStoreAndReadEveryColumnInOrderAcrossRestart() throws Exception {
        // A database the app created itself is already at version 7.
        assertEquals(7, version(app));
        WeatherRepository repository = new WeatherRepository(app);
        // Each table gets one entity with every column set and one with only the city id and date,
        // so nulls must come back as nulls.
        List<Object> saved = Arrays.asList(
                new CurrentEntity(null, 1, 2, "n1", "r1", "c1", "cc1", new Date(1000)),
                new CurrentEntity(null, 3, null, null, null, null, null, new Date(2000)),
                new FavouriteEntity(null, 11, 12, "n2", "r2", "c2", "cc2", new Date(3000)),
                new FavouriteEntity(null, 13, null, null, null, null, null, new Date(4000)),
                new RecentEntity(null, 21, 22, "n3", "r3", "c3", "cc3", new Date(5000)),
                new RecentEntity(null, 23, null, null, null, null, null, new Date(6000)));
        for (Object entity : saved) {
            repository.save(entity);
        }

        app.onCreate(); // the next start: schema 7 stays, no copy of cityId
        assertEquals(7, version(app));
        List<List<?>> tables = Arrays.<List<?>>asList(app.getDao().getCurrentDao().loadAll(),
                app.getDao().getFavouriteDao().loadAll(), app.getDao().getRecentDao().loadAll());
        for (int i = 0; i < saved.size(); i++) {
            // Saved entities are grouped by table in pairs, so entity i belongs to table i / 2,
            // row i % 2. For example, i = 3 is the second FavouriteEntity and is compared with row
            // 1 of the favourites. This expects loadAll to return rows in the order they were
            // saved.
            assertEquals(2, tables.get(i / 2).size());
            assertEquals(columns(saved.get(i)), columns(tables.get(i / 2).get(i % 2)));
        }
    }
}

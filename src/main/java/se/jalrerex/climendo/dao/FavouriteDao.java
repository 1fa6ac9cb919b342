/*
 * Maps FavouriteEntity objects to rows of the FAVOURITE table through greenDAO's AbstractDao. Each
 * field's ordinal from 0 to 7 is shared by Properties, the column order in createTable and the
 * cursor offsets in the read methods. The bind indexes use the same ordinal plus one, so these
 * must be edited together. An insert binds values with bindValues and then stores the new row id
 * through updateKeyAfterInsert. Reads turn cursor columns back into entities with readEntity or
 * loadEntity.
 */
package se.jalrerex.climendo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.Property;

public class FavouriteDao extends org.greenrobot.greendao.AbstractDao<FavouriteEntity, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "FAVOURITE";

    /**
     * Properties of entity FavouriteEntity.
    */
    public static class Properties {
        /**
         * Query descriptors such as Properties.Name.eq(...), given as ordinal, Java type, field
         * name, key flag and column name. Only Id is the primary key, stored in _id.
         */
        public final static Property
                Id = new Property(0, Long.class, "id", true, "_id"),
                CityId = new Property(1, int.class, "cityId", false, "CITY_ID"),
                ForecastCityId = new Property(2, Integer.class, "forecastCityId", false, "FORECAST_CITY_ID"),
                Name = new Property(3, String.class, "name", false, "NAME"),
                Region = new Property(4, String.class, "region", false, "REGION"),
                Country = new Property(5, String.class, "country", false, "COUNTRY"),
                CountryCode = new Property(6, String.class, "countryCode", false, "COUNTRY_CODE"),
                UpdatedAt = new Property(7, Date.class, "updatedAt", false, "UPDATED_AT");
    }

    ;


    /**
     * Receives a config cloned by DaoSession, so its identity scope is per session.
     */
    public FavouriteDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates a fresh instance from the row. Offset is where this entity's columns start in the
     * cursor.
     */
    @Override
    public FavouriteEntity readEntity(Cursor cursor, int offset) {
        return loadEntity(cursor, offset);
    }

    /**
     * Runs after an insert. _id is INTEGER PRIMARY KEY, so it is the SQLite row id, and rowId
     * becomes the entity's key.
     */
    @Override
    protected Long updateKeyAfterInsert(FavouriteEntity entity, long rowId) {
        return updateKey(entity, rowId);
    }

    /**
     * Refreshes an existing instance field by field in column order. isNull checks turn NULL
     * columns into null rather than the cursor's default number.
     */
    @Override
    public void readEntity(Cursor cursor, FavouriteEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Read without an isNull check, since the column is NOT NULL and the field is a primitive
        // int.
        entity.setCityId(cursor.getInt(offset + 1));
        entity.setForecastCityId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRegion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCountry(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCountryCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Stored as epoch milliseconds; a column value of 2000 reads back as a Date 2000 ms after
        // the epoch.
        entity.setUpdatedAt(new Date(cursor.getLong(offset + 7)));
    }

    /**
     * A null id marks an entity that has no row yet.
     */
    @Override
    public boolean hasKey(FavouriteEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is true, an existing table is left alone. When it is false, an existing
        // table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The UNIQUE constraint on CITY_ID allows one row per city id; a plain insert of a
        // duplicate cityId fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"FAVOURITE\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CITY_ID\" INTEGER NOT NULL UNIQUE ," + // 1: cityId
                "\"FORECAST_CITY_ID\" INTEGER," + // 2: forecastCityId
                "\"NAME\" TEXT," + // 3: name
                "\"REGION\" TEXT," + // 4: region
                "\"COUNTRY\" TEXT," + // 5: country
                "\"COUNTRY_CODE\" TEXT," + // 6: countryCode
                "\"UPDATED_AT\" INTEGER NOT NULL );"); // 7: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Deletes the table with its rows. A missing table throws unless ifExists is true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FAVOURITE\"";
        db.execSQL(sql);
    }

    /**
     * Binds fields to a reused statement at 1-based indexes, one above each ordinal; for example
     * region, ordinal 4, binds at 5.
     */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, FavouriteEntity entity) {
        // Needed because null fields below are skipped. Without the clear they would carry over
        // the previous entity's values instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id is NULL, so SQLite assigns a fresh row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCityId());
 
        Integer forecastCityId = entity.getForecastCityId();
        if (forecastCityId != null) {
            stmt.bindLong(3, forecastCityId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(5, region);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(6, country);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(7, countryCode);
        }
        // A null updatedAt throws NullPointerException here, so it must be set before saving,
        // matching the NOT NULL column.
        stmt.bindLong(8, entity.getUpdatedAt().getTime());
    }

    /**
     * Mirrors the overload above for a raw SQLiteStatement; both must bind identically.
     */
    protected final void bindValues(SQLiteStatement stmt, FavouriteEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCityId());
 
        Integer forecastCityId = entity.getForecastCityId();
        if (forecastCityId != null) {
            stmt.bindLong(3, forecastCityId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(5, region);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(6, country);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(7, countryCode);
        }
        stmt.bindLong(8, entity.getUpdatedAt().getTime());
    }

    /**
     * Reads only the key column, null if absent.
     */
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * The constructor's parameter order equals the column order, so each cursor index lines up
     * with its argument.
     */
    public FavouriteEntity loadEntity(Cursor cursor, int offset) {
        FavouriteEntity entity = new FavouriteEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // cityId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // forecastCityId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // region
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // country
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // countryCode
            new Date(cursor.getLong(offset + 7)) // updatedAt
        );
        return entity;
    }
    
    /**
     * Puts the row id into the entity so later update and delete calls on it reach its row.
     */
    protected final Long updateKey(FavouriteEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * Gives null for a null entity as well as for an unsaved one.
     */
    public Long getKey(FavouriteEntity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}

// Stand-in for com.github.yuweiguocn.library.greendao.MigrationHelper, the greenDAO upgrade helper.
// Rows are kept across the schema change: each table is copied to a temporary table, all tables
// are recreated, and the columns present in both the old and the new schema are copied back.
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public final class MigrationHelper {

    /** Recreates all tables. */
    public interface ReCreateAllTableListener {

        /** Creates all tables. */
        void onCreateAllTables(Database db, boolean ifNotExists);

        /** Drops all tables. */
        void onDropAllTables(Database db, boolean ifExists);
    }

    private static final String TEMP_SUFFIX = "_MIGRATION_TEMP";

    private MigrationHelper() {
    }

    /** Migrates the tables of the given DAOs to the current schema, keeping their rows. */
    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> copied = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            if (!tableExists(db, table)) {
                continue;
            }
            String temp = table + TEMP_SUFFIX;
            db.execSQL("DROP TABLE IF EXISTS " + quote(temp));
            db.execSQL("CREATE TEMPORARY TABLE " + quote(temp) + " AS SELECT * FROM " + quote(table));
            copied.add(table);
        }

        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);

        for (String table : copied) {
            restore(db, table, table + TEMP_SUFFIX);
        }
    }

    /** Copies the rows of temp back into table, then drops temp. */
    private static void restore(Database db, String table, String temp) {
        List<String> oldColumns = columnNames(db, temp);
        StringBuilder into = new StringBuilder();
        StringBuilder select = new StringBuilder();

        Cursor info = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = info.getColumnIndexOrThrow("name");
            int typeIndex = info.getColumnIndexOrThrow("type");
            int notNullIndex = info.getColumnIndexOrThrow("notnull");
            int defaultIndex = info.getColumnIndexOrThrow("dflt_value");
            while (info.moveToNext()) {
                String column = info.getString(nameIndex);
                String value;
                if (oldColumns.contains(column)) {
                    value = quote(column);
                } else if (info.getInt(notNullIndex) != 0 && info.isNull(defaultIndex)) {
                    // A new NOT NULL column without default: the old rows get the type's zero value.
                    String type = info.getString(typeIndex).toUpperCase(Locale.ROOT);
                    value = type.contains("INT") || type.contains("REAL") || type.contains("NUM") ? "0" : "''";
                } else {
                    continue;
                }
                if (into.length() > 0) {
                    into.append(',');
                    select.append(',');
                }
                into.append(quote(column));
                select.append(value);
            }
        } finally {
            info.close();
        }

        if (into.length() > 0) {
            db.execSQL("INSERT INTO " + quote(table) + " (" + into + ") SELECT " + select + " FROM " + quote(temp));
        }
        db.execSQL("DROP TABLE " + quote(temp));
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> columnNames(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + quote(table) + " LIMIT 0", null);
        try {
            return new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        } finally {
            cursor.close();
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}

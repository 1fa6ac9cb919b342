/*
 * Upgrades the greenDAO database schema. onUpgrade first migrates the recent, current and
 * favourite tables through MigrationHelper, whose callbacks drop and recreate all tables from the
 * current schema. Then, for databases coming from versions 1 to 6, it fills each table's
 * ForecastCityId column from its CityId column.
 */
package se.jalrerex.climendo.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import se.jalrerex.climendo.dao.CurrentDao;
import se.jalrerex.climendo.dao.DaoMaster;
import se.jalrerex.climendo.dao.FavouriteDao;
import se.jalrerex.climendo.dao.RecentDao;
import timber.log.Timber;

public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

	public DatabaseUpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory);
	}

	@Override
	public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
		Timber.i("onUpgrade: from " + oldVersion + " to " + newVersion);

		MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {

			@Override
			public void onCreateAllTables(org.greenrobot.greendao.database.Database database, boolean ifNotExists) {
				DaoMaster.createAllTables(database, ifNotExists);
			}

			@Override
			public void onDropAllTables(org.greenrobot.greendao.database.Database database, boolean ifExists) {
				DaoMaster.dropAllTables(database, ifExists);
			}

		}, RecentDao.class, CurrentDao.class, FavouriteDao.class);

		// Cases 1 to 6 fall through to one shared body, and any other old version skips the copy.
		// This step must run after the migration, which recreates the tables so that the
		// ForecastCityId columns exist.
		switch (oldVersion) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				db.execSQL("UPDATE CURRENT SET " + CurrentDao.Properties.ForecastCityId.columnName + " = " + CurrentDao.Properties.CityId.columnName);
				db.execSQL("UPDATE FAVOURITE SET " + FavouriteDao.Properties.ForecastCityId.columnName + " = " + FavouriteDao.Properties.CityId.columnName);
				db.execSQL("UPDATE RECENT SET " + RecentDao.Properties.ForecastCityId.columnName + " = " + RecentDao.Properties.CityId.columnName);
				break;
		}
	}
}

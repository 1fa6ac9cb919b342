/*
 * Wraps the application's greenDAO session for the recent, favourite and current city tables. Each
 * successful query or write clears the session's data cache afterwards, so later reads load fresh
 * entities. Every method catches any exception, prints its stack trace and reports failure through
 * its return value, which is null, an empty list or false. Favourite methods that take no argument
 * act on the current row with the highest Id.
 */
package se.jalrerex.climendo.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

import se.jalrerex.climendo.ClimendoApplication;
import se.jalrerex.climendo.dao.CurrentDao;
import se.jalrerex.climendo.dao.CurrentEntity;
import se.jalrerex.climendo.dao.DaoSession;
import se.jalrerex.climendo.dao.FavouriteDao;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.dao.RecentEntity;

public class WeatherRepository {

	private DaoSession daoSession;

	public WeatherRepository(Context context) {
		daoSession = ((ClimendoApplication) context.getApplicationContext()).getDao();
	}

	/**
	 * Returns at most 10 rows ordered by the given properties, or null if the query fails.
	 */
	public ArrayList<RecentEntity> queryRecent(boolean ascending, Property... orderProperties) {
		ArrayList<RecentEntity> recentResult = null;
		List<RecentEntity> list;

		try {

			QueryBuilder<RecentEntity> queryBuilder = daoSession.getRecentDao().queryBuilder();
			queryBuilder = ascending ? queryBuilder.orderAsc(orderProperties) : queryBuilder.orderDesc(orderProperties);
			list = queryBuilder.limit(10).list();

			daoSession.clearDataCache();

			if (list != null) {
				recentResult = new ArrayList<>(list);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return recentResult;
	}

	/**
	 * Returns all rows, and an empty list rather than null on failure.
	 */
	public ArrayList<FavouriteEntity> queryFavourites(boolean ascending, Property... orderProperties) {
		List<FavouriteEntity> list;

		try {
			QueryBuilder<FavouriteEntity> queryBuilder = daoSession.getFavouriteDao().queryBuilder();
			queryBuilder = ascending ? queryBuilder.orderAsc(orderProperties) : queryBuilder.orderDesc(orderProperties);
			list = queryBuilder.list();

			daoSession.clearDataCache();

			return new ArrayList<>(list);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Inserts or replaces by the entity's key, with the DAO picked by the entity's class; null is
	 * ignored.
	 */
	public <T> void save(T entity) {
		if (entity != null) {
			try {

				daoSession.insertOrReplace(entity);
				daoSession.clearDataCache();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean saveCurrent() {

		try {
			// With no current row this is null and the copy below throws, so the method returns
			// false.
			CurrentEntity current = getCurrent();
			FavouriteEntity favouriteEntity = toFavourite(current);
			daoSession.insertOrReplace(favouriteEntity);
			daoSession.clearDataCache();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private FavouriteEntity toFavourite(CurrentEntity entity) {
		FavouriteEntity favouriteEntity = new FavouriteEntity();
		favouriteEntity.setCityId(entity.getCityId());
		favouriteEntity.setForecastCityId(Integer.valueOf(entity.getForecastCityId()));
		favouriteEntity.setName(entity.getName());
		favouriteEntity.setCountry(entity.getCountry());
		favouriteEntity.setRegion(entity.getRegion());
		favouriteEntity.setCountryCode(entity.getCountryCode());
		// The update time is the moment of saving, not a value copied from the current entity.
		favouriteEntity.setUpdatedAt(new Date());
		return favouriteEntity;
	}

	public boolean removeCurrentFavourites() {
		List<FavouriteEntity> list;

		try {
			CurrentEntity current = getCurrent();
			list = daoSession.getFavouriteDao().queryBuilder().where(FavouriteDao.Properties.CityId.eq(current.getCityId()))
					.list();

			// Deletes every favourite with the current city id in one transaction, so duplicates
			// saved for that city are all removed.
			daoSession.getFavouriteDao().deleteInTx(list);
			daoSession.clearDataCache();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean deleteFavourite(FavouriteEntity entity) {
		try {
			daoSession.getFavouriteDao().delete(entity);
			daoSession.clearDataCache();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean isFavourite() {
		boolean isFavourite = false;
		List<FavouriteEntity> list;

		try {
			CurrentEntity current = getCurrent();
			list = daoSession.getFavouriteDao().queryBuilder().where(FavouriteDao.Properties.CityId.eq(current.getCityId()))
					.list();

			// False also when there is no current row, since the lookup then throws before this
			// point.
			if (list != null && list.size() > 0) {
				isFavourite = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isFavourite;
	}

	public CurrentEntity getCurrent() {
		CurrentEntity localCurrent = null;
		List<CurrentEntity> list;

		try {
			// Ordering by Id descending with a limit of one returns only the highest-numbered
			// current row.
			list = daoSession.getCurrentDao()
					.queryBuilder()
					.orderDesc(CurrentDao.Properties.Id)
					.limit(1)
					.list();

			if (list != null && list.size() > 0) {
				localCurrent = list.get(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return localCurrent;
	}
}

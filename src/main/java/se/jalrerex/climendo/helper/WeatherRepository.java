package se.jalrerex.climendo.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.a.a.d.f_2;
import org.a.a.g_2;

import se.jalrerex.climendo.ClimendoApplication;
import se.jalrerex.climendo.dao.CurrentDao;
import se.jalrerex.climendo.dao.CurrentEntity;
import se.jalrerex.climendo.dao.DaoSession;
import se.jalrerex.climendo.dao.FavouriteDao;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.dao.RecentEntity;

/**
 * Each method catches every exception, reports it and returns a fallback instead of throwing. The
 * session cache is cleared after each operation so later reads go to the database.
 */
public class WeatherRepository {

	private DaoSession daoSession;

	public WeatherRepository(Context context) {
		daoSession = ((ClimendoApplication) context.getApplicationContext()).getDao();
	}

	/**
	 * Returns at most 10 rows. On failure it returns null, not an empty list.
	 */
	public ArrayList<RecentEntity> queryRecent(boolean ascending, g_2... orderProperties) {
		ArrayList<RecentEntity> recentResult = null;
		List<RecentEntity> list;

		try {

			f_2<RecentEntity> queryBuilder = daoSession.getRecentDao().d();
			queryBuilder = ascending ? queryBuilder.a(orderProperties) : queryBuilder.b(orderProperties);
			list = queryBuilder.a(10).b();

			daoSession.clearDataCache();

			if (list != null) {
				recentResult = new ArrayList<>(list);
			}

		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}

		return recentResult;
	}

	/**
	 * Unlike queryRecent, this has no row limit and returns an empty list on failure.
	 */
	public ArrayList<FavouriteEntity> queryFavourites(boolean ascending, g_2... orderProperties) {
		List<FavouriteEntity> list;

		try {
			f_2<FavouriteEntity> queryBuilder = daoSession.getFavouriteDao().d();
			queryBuilder = ascending ? queryBuilder.a(orderProperties) : queryBuilder.b(orderProperties);
			list = queryBuilder.b();

			daoSession.clearDataCache();

			return new ArrayList<>(list);
		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
			return new ArrayList<>();
		}
	}

	public <T> void save(T entity) {
		// A null entity is ignored without any report.
		if (entity != null) {
			try {

				daoSession.a(entity);
				daoSession.clearDataCache();

			} catch (Exception e) {
				com.google.a.a.a.a.a.a_2.a(e);
			}
		}
	}

	/**
	 * Returns false when there is no current row, because toFavourite then throws on the null
	 * entity.
	 */
	public boolean saveCurrent() {

		try {
			CurrentEntity current = getCurrent();
			FavouriteEntity favouriteEntity = toFavourite(current);
			daoSession.a(favouriteEntity);
			daoSession.clearDataCache();
			return true;
		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}

		return false;
	}

	private FavouriteEntity toFavourite(CurrentEntity entity) {
		FavouriteEntity favouriteEntity = new FavouriteEntity();
		favouriteEntity.setCityId(entity.getCityId());
		favouriteEntity.setForecastCityId(Integer.valueOf(entity.getForecastCityId()));
		favouriteEntity.setName(entity.getName());
		favouriteEntity.setCountry(entity.getCountry());
		favouriteEntity.setLatitude(entity.getLatitude());
		favouriteEntity.setLongitude(entity.getLongitude());
		// The creation time is the moment of saving, not a value copied from the current entity.
		favouriteEntity.setCreated(new Date());
		return favouriteEntity;
	}

	/**
	 * Deletes every favourite with the current cityId, so duplicates all go. Returns false when
	 * there is no current row.
	 */
	public boolean removeCurrentFavourites() {
		List<FavouriteEntity> list;

		try {
			CurrentEntity current = getCurrent();
			list = daoSession.getFavouriteDao().d().a(FavouriteDao.Properties.cityId.a(current.getCityId()))
					.b();

			daoSession.getFavouriteDao().a(list);
			daoSession.clearDataCache();

			return true;
		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}

		return false;
	}

	public boolean deleteFavourite(FavouriteEntity entity) {
		try {
			daoSession.getFavouriteDao().b(entity);
			daoSession.clearDataCache();
			return true;
		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}

		return false;
	}

	/**
	 * Also false when no current row exists or the query fails.
	 */
	public boolean isFavourite() {
		boolean isFavourite = false;
		List<FavouriteEntity> list;

		try {
			CurrentEntity current = getCurrent();
			list = daoSession.getFavouriteDao().d().a(FavouriteDao.Properties.cityId.a(current.getCityId()))
					.b();

			if (list != null && list.size() > 0) {
				isFavourite = true;
			}

		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}

		return isFavourite;
	}

	public CurrentEntity getCurrent() {
		CurrentEntity localCurrent = null;
		List<CurrentEntity> list;

		try {
			// Uses the descending ordering call (the one queryRecent uses when ascending is false)
			// and keeps one row. This gives the current entry with the highest id, or null when
			// the table is empty or the query fails.
			list = daoSession.getCurrentDao()
					.d()
					.b(CurrentDao.Properties.id)
					.a(1)
					.b();

			if (list != null && list.size() > 0) {
				localCurrent = list.get(0);
			}

		} catch (Exception e) {
			com.google.a.a.a.a.a.a_2.a(e);
		}

		return localCurrent;
	}
}

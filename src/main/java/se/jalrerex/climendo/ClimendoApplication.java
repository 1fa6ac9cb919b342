/*
 * Sets up the whole process at startup: date-time zone data, crash reporting with a Timber tree
 * that forwards warnings and errors, a DAO session over the "climendo-db" database, and the Hawk
 * store and securePrefs. Each of two boolean values is copied from Hawk into securePrefs and then
 * deleted from Hawk, so later starts find nothing to move. The upgrade prompt is enabled first,
 * then either disabled at once or settled by an asynchronous purchase query. A global RxJava 2
 * error handler routes undeliverable errors to Timber. The analytics tracker is created lazily on
 * first request.
 */
package se.jalrerex.climendo;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.crypto.CryptoConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.hawk.Hawk;

import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import net.danlew.android.joda.JodaTimeAndroid;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import se.jalrerex.climendo.dao.DaoMaster;
import se.jalrerex.climendo.dao.DaoSession;
import se.jalrerex.climendo.helper.DatabaseUpgradeHelper;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo_basic.R;
import timber.log.Timber;

public class ClimendoApplication extends Application {

    private Tracker tracker;
    private DaoSession dao;

    private com.d.a.c_2 securePrefs;

    @Override
    public void onCreate() {

        super.onCreate();
        JodaTimeAndroid.init(this);

        final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        Timber.plant(new CrashlyticsTree());

        final DatabaseUpgradeHelper upgradeHelper = new DatabaseUpgradeHelper(this, "climendo-db", null);
        // Opening the writable database here runs the upgrade helper before the session is
        // created.
        final SQLiteDatabase db = upgradeHelper.getWritableDatabase();
        dao = new DaoMaster(db).newSession();

        Hawk.init(this)
                .build();

        // Runs before getSecurePrefs builds securePrefs for the first time.
        com.d.a.c_2.a(this, false);
        securePrefs = getSecurePrefs();

        // Move values still kept in the old store over to the encrypted preferences
        Boolean removeFriendly = (Boolean) Hawk.get("RDYYrJXtMiCwQFxoKlwC");
        // Null means the key was never stored in Hawk or was already moved on an earlier start.
        if (removeFriendly != null) {
            Timber.d("Migrating RemoveByFriendly: %s to conceal.", removeFriendly);
            securePrefs.a("RDYYrJXtMiCwQFxoKlwC", removeFriendly);
            Hawk.delete("RDYYrJXtMiCwQFxoKlwC");

        } else {
            Timber.d("RemoveByFriendly previous not found");
        }

        Boolean hasAds = (Boolean) Hawk.get("iEKttvRzyfXyEYqUqTYa");
        if (hasAds != null) {
            Timber.d("Migrating ShowingAds: %s to conceal.", hasAds);
            securePrefs.a("iEKttvRzyfXyEYqUqTYa", hasAds);
            Hawk.delete("iEKttvRzyfXyEYqUqTYa");

        } else {
            Timber.d("ShowingAds previous not found");
        }

        WeatherViews.enablePrompt();

        // The purchase query runs only while the prompt has not been dismissed.
        if (WeatherViews.isPromptDismissed(this)) {
            WeatherViews.disablePrompt();

        } else {
            restorePurchases(this);
        }

        // Without a handler, RxJava 2 rethrows errors it cannot deliver and can crash the app;
        // here they are only logged, and CrashlyticsTree reports them.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {

                Timber.e(throwable);
            }
        });
    }

    /**
     * Queries in the background and handles the result on the main thread. A result whose a_() is
     * false, or one with an empty list, enables the prompt. The prompt is disabled only when the
     * first entry yields a non-null value whose b() is PURCHASED; any other first entry leaves the
     * prompt as it was. Errors are only logged.
     */
    public void restorePurchases(final Context context) {
        com.github.lukaspili.reactivebilling.c_2.a(context)
                .a(com.github.lukaspili.reactivebilling.a.c_2.PRODUCT, (String) null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<com.github.lukaspili.reactivebilling.d.b_2>() {
                       @Override
                       public void call(final com.github.lukaspili.reactivebilling.d.b_2 purchasesResult) {

                           if (!purchasesResult.a_()) {
                               WeatherViews.enablePrompt();
                               return;
                           }

                           final List<com.github.lukaspili.reactivebilling.d.b_2.a_2> list = purchasesResult.a();
                           if (list.size() > 0) {
                               final com.github.lukaspili.reactivebilling.a.a_2 purchase = list.get(0).a();
                               if (purchase != null
                                       && purchase.b() == com.github.lukaspili.reactivebilling.a.b_2.PURCHASED) {
                                   WeatherViews.disablePrompt();
                               }

                           } else {
                               WeatherViews.enablePrompt();
                           }
                       }
                   }, new Action1<Throwable>() {
                       @Override
                       public void call(final Throwable throwable) {
                           Timber.e(throwable, throwable.getMessage());
                       }
                });
    }

    public DaoSession getDao() {
        return dao;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; every later call returns
     * the same instance.
     */
    synchronized public Tracker getTracker() {

        if (tracker == null) {

            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setAppOptOut(false);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.setAppName(getString(R.string.ga_app_name));
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // attachBaseContext is the earliest hook in the application, so classes in secondary dex
        // files can load before onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Reports only warnings, errors and asserts; the priority, tag and message are set first so
     * they are attached to the logged exception.
     */
    public class CrashlyticsTree extends Timber.Tree {

        @Override
        protected void log(final int priority, final String tag, final String message, final Throwable t) {

            // Verbose, debug and info messages are not reported
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                return;
            }
            Crashlytics.setInt("priority", priority);
            Crashlytics.setString("tag", tag);
            Crashlytics.setString("message", message);
            if (t == null) {
                // A call without a throwable is still reported, wrapped in a new Exception that
                // carries the message.
                Crashlytics.logException(new Exception(message));

            } else {
                Crashlytics.logException(t);
            }
        }
    }

    /**
     * Built on first call with the name "climendo_prefs" and CryptoConfig.KEY_256, then cached;
     * onCreate calls it after the static a(this, false) setup.
     */
    public com.d.a.c_2 getSecurePrefs() {
        if (securePrefs == null) {
            securePrefs = new com.d.a.c_2.b_2(this)
                    .a("climendo_prefs")
                    .a(CryptoConfig.KEY_256)
                    .a(true, true)
                    .a();
        }
        return securePrefs;
    }
}

package se.jalrerex.climendo;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.c.a.j;
import com.c.a.k;
import com.c.a.n;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.crypto.CryptoConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import se.jalrerex.climendo.dao.DaoMaster;
import se.jalrerex.climendo.dao.DaoSession;
import se.jalrerex.climendo.helper.DatabaseUpgradeHelper;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo_basic.R;

/**
 * Holds process-wide state: the analytics tracker, one DAO session shared through getDao, and the
 * encrypted preferences.
 */
public class ClimendoApplication extends Application {

    private Tracker tracker;
    private DaoSession dao;

    private com.d.a.c_2 securePrefs;

    @Override
    public void onCreate() {

        super.onCreate();
        JodaTimeAndroid.a(this);

        final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        d.a.a.a.c_2.a(this, new Crashlytics.Builder().core(core).build());

        // CrashlyticsTree reports through Crashlytics, so Crashlytics is set up first.
        h.a.a_2.a(new CrashlyticsTree());

        final DatabaseUpgradeHelper upgradeHelper = new DatabaseUpgradeHelper(this, "climendo-db", null);
        final SQLiteDatabase db = upgradeHelper.getWritableDatabase();
        dao = new DaoMaster(db).newSession();

        j.a(this)
                .a(k.a_2.MEDIUM)
                .a(k.a(this))
                .a(n.FULL)
                .i();

        com.d.a.c_2.a(this, false);
        // Assigned through the lazy getter, so every later getSecurePrefs call returns this same
        // instance.
        securePrefs = getSecurePrefs();

        // Move values still kept in the old store over to the encrypted preferences
        Boolean removeFriendly = (Boolean) j.a("RDYYrJXtMiCwQFxoKlwC");
        // Null means the old store has no value, and the encrypted preferences are left as they
        // are.
        if (removeFriendly != null) {
            h.a.a_2.a("Migrating RemoveByFriendly: %s to conceal.", removeFriendly);
            securePrefs.a("RDYYrJXtMiCwQFxoKlwC", removeFriendly);
            j.b("RDYYrJXtMiCwQFxoKlwC");

        } else {
            h.a.a_2.a("RemoveByFriendly previous not found");
        }

        Boolean hasAds = (Boolean) j.a("iEKttvRzyfXyEYqUqTYa");
        if (hasAds != null) {
            h.a.a_2.a("Migrating ShowingAds: %s to conceal.", hasAds);
            securePrefs.a("iEKttvRzyfXyEYqUqTYa", hasAds);
            j.b("iEKttvRzyfXyEYqUqTYa");

        } else {
            h.a.a_2.a("ShowingAds previous not found");
        }

        // The prompt starts enabled. It is turned off at once when dismissed. Otherwise the
        // purchase lookup decides later, off the startup path.
        WeatherViews.enablePrompt();

        if (WeatherViews.isPromptDismissed(this)) {
            WeatherViews.disablePrompt();

        } else {
            restorePurchases(this);
        }

        d.b.h.a_2.a(new d.b.d.g_2<Throwable>() {

            @Override
            public void a(Throwable throwable) throws Exception {

                h.a.a_2.a(throwable);
            }
        });
    }

    public void restorePurchases(final Context context) {
        com.github.lukaspili.reactivebilling.c_2.a(context)
                .a(com.github.lukaspili.reactivebilling.a.c_2.PRODUCT, (String) null)
                .b(g.g.a_2.d())
                .a(g.a.b.a_2.a())
                .a(new g.c.b_2<com.github.lukaspili.reactivebilling.d.b_2>() {
                       @Override
                       public void call(final com.github.lukaspili.reactivebilling.d.b_2 purchasesResult) {

                           // A failed purchase query keeps the prompt enabled.
                           if (!purchasesResult.a_()) {
                               WeatherViews.enablePrompt();
                               return;
                           }

                           final List<com.github.lukaspili.reactivebilling.d.b_2.a_2> list = purchasesResult.a();
                           // Only the first purchase is inspected. If it is not PURCHASED, the
                           // prompt stays enabled from startup.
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
                   }, new g.c.b_2<Throwable>() {
                       @Override
                       public void call(final Throwable throwable) {
                           h.a.a_2.a(throwable, throwable.getMessage());
                       }
                });
    }

    public DaoSession getDao() {
        return dao;
    }

    /**
     * synchronized so that concurrent first calls create only one tracker.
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
        MultiDex.a(this);
    }

    public class CrashlyticsTree extends h.a.a_2.a_3 {

        @Override
        protected void a(final int priority, final String tag, final String message, final Throwable t) {

            // Verbose, debug and info messages are not reported
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                return;
            }
            Crashlytics.setInt("priority", priority);
            Crashlytics.setString("tag", tag);
            Crashlytics.setString("message", message);
            if (t == null) {
                // With no throwable, a new Exception carrying the message is logged, so the report
                // still has a stack trace.
                Crashlytics.logException(new Exception(message));

            } else {
                Crashlytics.logException(t);
            }
        }
    }

    public com.d.a.c_2 getSecurePrefs() {
        // Built on first use with a 256-bit key, then reused for the rest of the process.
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

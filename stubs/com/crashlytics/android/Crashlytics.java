// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics SDK; not served). Instead of sending
// reports it keeps them in memory: the exceptions logged and the keys set, readable by tests through
// loggedExceptions and keys. Nothing is recorded before Fabric.with started a Crashlytics kit, or
// when its core was built disabled.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /** Exceptions logged through logException, oldest first. */
    public static final List<Throwable> loggedExceptions = Collections.synchronizedList(new ArrayList<Throwable>());
    /** Last value set for each key through setInt / setString. */
    public static final Map<String, Object> keys = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    private static boolean isRecording(String method) {
        Crashlytics instance = getInstance();
        if (instance == null) {
            Log.w(TAG, "Crashlytics must be initialized by calling Fabric.with(Context) prior to calling " + method);
            return false;
        }
        return !instance.core.isDisabled();
    }

    public static void setInt(String key, int value) {
        if (isRecording("setInt")) {
            keys.put(key, value);
        }
    }

    public static void setString(String key, String value) {
        if (isRecording("setString")) {
            keys.put(key, value);
        }
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "Crashlytics is ignoring a request to log a null exception.");
            return;
        }
        if (isRecording("logException")) {
            loggedExceptions.add(throwable);
        }
    }

    public static class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}

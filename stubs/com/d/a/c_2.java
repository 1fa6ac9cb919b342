// Stand-in for the encrypted preferences repository (Conceal-backed shared preferences; the real
// library is not served). Keeps the obfuscated names its callers use. Values are stored in plain
// SharedPreferences; the CryptoConfig and crypto switches are accepted but nothing is encrypted.
package com.d.a;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.crypto.CryptoConfig;

public class c_2 {

    private static Application application;
    // Preferences of the last repository built; the editors write here.
    private static SharedPreferences sharedPreferences;

    private final SharedPreferences preferences;

    private c_2(SharedPreferences preferences) {
        this.preferences = preferences;
        sharedPreferences = preferences;
    }

    /** Initialises the repository for the application (applicationInit). */
    public static void a(Application app, boolean flag) {
        application = app;
    }

    private static String defaultName(Context context) {
        return context.getPackageName() + "_secure_prefs";
    }

    /** Stores a boolean (putBoolean). */
    public void a(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** Reads a boolean, or def when none is stored (getBoolean). */
    public boolean b(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    /** Builder of the repository (PreferencesBuilder). */
    public static class b_2 {

        private final Context context;
        private String name;

        public b_2(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Name of the preferences file. */
        public b_2 a(String name) {
            this.name = name;
            return this;
        }

        /** Key size of the encryption; accepted only. */
        public b_2 a(CryptoConfig config) {
            return this;
        }

        /** Whether keys and values are encrypted; accepted only. */
        public b_2 a(boolean encryptKeys, boolean encryptValues) {
            return this;
        }

        /** Creates the repository. */
        public c_2 a() {
            String file = name != null ? name : defaultName(context);
            return new c_2(context.getSharedPreferences(file, Context.MODE_PRIVATE));
        }
    }

    /** Editor writing to the preferences of the last repository built (Editor). */
    public static class a_2 {

        private final SharedPreferences.Editor editor;

        public a_2() {
            if (sharedPreferences == null) {
                if (application == null) {
                    throw new IllegalStateException("Neither initialised nor built");
                }
                // No repository built yet: the default file of the initialised application.
                sharedPreferences = application.getSharedPreferences(defaultName(application), Context.MODE_PRIVATE);
            }
            editor = sharedPreferences.edit();
        }

        /** Puts a boolean (putBoolean). */
        public a_2 a(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        /** Writes the changes (apply). */
        public void a() {
            editor.apply();
        }
    }
}

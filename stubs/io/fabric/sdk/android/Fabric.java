// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK; not served): keeps the kits handed to
// with(..) so they can be looked up by class. No network.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    /** Initialises the given kits; a later call replaces a kit of the same class. */
    public static Fabric with(Context context, Kit... kitList) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (kits) {
            for (Kit kit : kitList) {
                kit.initialize(appContext);
                kits.put(kit.getClass(), kit);
            }
        }
        return new Fabric();
    }

    /** The kit of the given class handed to with(..), or null. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        synchronized (kits) {
            return kitClass.cast(kits.get(kitClass));
        }
    }

    public static boolean isInitialized() {
        synchronized (kits) {
            return !kits.isEmpty();
        }
    }
}

// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK; not served): a component started by Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    /** Called by Fabric.with with the application context. */
    void initialize(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base), whose
// AAR is not part of this build. Only the codes the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

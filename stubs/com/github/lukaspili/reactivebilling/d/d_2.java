// Stand-in for com.github.lukaspili.reactivebilling.response.PurchaseResponse (ReactiveBilling), under
// the obfuscated name the callers use: the outcome of a purchase.
package com.github.lukaspili.reactivebilling.d;

import android.os.Bundle;

public class d_2 extends e_2 {

    private final com.github.lukaspili.reactivebilling.a.a_2 purchase;
    private final Bundle extras;
    private final boolean cancelled;

    public d_2(final int responseCode, final com.github.lukaspili.reactivebilling.a.a_2 purchase,
            final String signature, final Bundle extras, final boolean cancelled) {
        super(responseCode);
        this.purchase = purchase;
        this.extras = extras;
        this.cancelled = cancelled;
    }

    /** getPurchase */
    public com.github.lukaspili.reactivebilling.a.a_2 b() {
        return purchase;
    }

    /** getExtras */
    public Bundle c() {
        return extras;
    }

    /** isCancelled */
    public boolean d() {
        return cancelled;
    }
}

// Stand-in for com.github.lukaspili.reactivebilling.model.Purchase (ReactiveBilling), under the
// obfuscated name the callers use: an owned purchase.
package com.github.lukaspili.reactivebilling.a;

public class a_2 {

    private final String purchaseToken;
    private final b_2 purchaseState;

    public a_2(final String purchaseToken, final b_2 purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    /** getPurchaseToken */
    public String a() {
        return purchaseToken;
    }

    /** getPurchaseState */
    public b_2 b() {
        return purchaseState;
    }
}

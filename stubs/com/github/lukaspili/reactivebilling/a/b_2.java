// Stand-in for com.github.lukaspili.reactivebilling.model.PurchaseState (ReactiveBilling), under the
// obfuscated name the callers use.
package com.github.lukaspili.reactivebilling.a;

public enum b_2 {
    PURCHASED
}

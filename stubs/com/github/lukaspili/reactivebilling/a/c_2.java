// Stand-in for com.github.lukaspili.reactivebilling.model.PurchaseType (ReactiveBilling), under the
// obfuscated name the callers use.
package com.github.lukaspili.reactivebilling.a;

public enum c_2 {
    PRODUCT
}

// Stand-in for com.github.lukaspili.reactivebilling.model.SkuDetails (ReactiveBilling), under the
// obfuscated name the callers use: a product offered by the store.
package com.github.lukaspili.reactivebilling.a;

public class d_2 {

    private final String productId;
    private final c_2 type;
    private final String price;

    public d_2(final String productId, final c_2 type, final String price) {
        this.productId = productId;
        this.type = type;
        this.price = price;
    }

    /** getProductId */
    public String a() {
        return productId;
    }

    /** getType */
    public c_2 b() {
        return type;
    }

    /** getPrice */
    public String c() {
        return price;
    }
}

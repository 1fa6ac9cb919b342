// Stand-in for com.github.lukaspili.reactivebilling.response.GetSkuDetailsResponse (ReactiveBilling),
// under the obfuscated name the callers use: the products the store offers.
package com.github.lukaspili.reactivebilling.d;

import java.util.List;

public class c_2 extends e_2 {

    private final List<com.github.lukaspili.reactivebilling.a.d_2> skuDetails;

    public c_2(final int responseCode, final List<com.github.lukaspili.reactivebilling.a.d_2> skuDetails) {
        super(responseCode);
        this.skuDetails = skuDetails;
    }

    /** getList */
    public List<com.github.lukaspili.reactivebilling.a.d_2> a() {
        return skuDetails;
    }
}

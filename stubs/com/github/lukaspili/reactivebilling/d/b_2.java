// Stand-in for com.github.lukaspili.reactivebilling.response.GetPurchasesResponse (ReactiveBilling),
// under the obfuscated name the callers use: the owned purchases.
package com.github.lukaspili.reactivebilling.d;

import java.util.List;

public class b_2 extends e_2 {

    private final List<a_2> purchases;

    public b_2(final int responseCode, final List<a_2> purchases) {
        super(responseCode);
        this.purchases = purchases;
    }

    /** getList */
    public List<a_2> a() {
        return purchases;
    }

    /** Stand-in for GetPurchasesResponse.PurchaseResponse: one owned purchase. */
    public static class a_2 {

        private final com.github.lukaspili.reactivebilling.a.a_2 purchase;

        public a_2(final com.github.lukaspili.reactivebilling.a.a_2 purchase) {
            this.purchase = purchase;
        }

        /** getPurchase */
        public com.github.lukaspili.reactivebilling.a.a_2 a() {
            return purchase;
        }
    }
}

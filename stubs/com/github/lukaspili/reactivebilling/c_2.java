// Stand-in for com.github.lukaspili.reactivebilling.ReactiveBilling (ReactiveBilling, RxJava 1), which
// is not served and needs the Play Store app as its host. It keeps the obfuscated names the callers use.
// The store answers "unpaid": nothing is owned and no purchase completes. Only a test's own call to
// setOwned marks a SKU as owned (PURCHASED); no app code calls it.
package com.github.lukaspili.reactivebilling;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;

public class c_2 {

    /** Billing response codes of the Play billing API. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The price every listed SKU is offered at. */
    private static final String PRICE = "$0.99";

    private static final c_2 INSTANCE = new c_2();

    /** Owned SKUs, product id to purchase token. Empty unless a test marks a SKU as owned. */
    private static final Map<String, String> OWNED = new ConcurrentHashMap<>();

    /**
     * Test hook: marks productId as owned (a PURCHASED purchase with a fresh token) or, with false,
     * as not owned. No app code calls it.
     */
    public static void setOwned(final String productId, final boolean owned) {
        if (owned) {
            OWNED.put(productId, UUID.randomUUID().toString());
        } else {
            OWNED.remove(productId);
        }
    }

    /** getInstance */
    public static c_2 a(final Context context) {
        return INSTANCE;
    }

    /** isBillingSupported: the stand-in store supports every purchase type. */
    public Observable<com.github.lukaspili.reactivebilling.d.e_2> a(
            final com.github.lukaspili.reactivebilling.a.c_2 purchaseType) {
        return Observable.fromCallable(new Callable<com.github.lukaspili.reactivebilling.d.e_2>() {
            @Override
            public com.github.lukaspili.reactivebilling.d.e_2 call() {
                return new com.github.lukaspili.reactivebilling.d.e_2(RESULT_OK);
            }
        });
    }

    /** getPurchases: the owned purchases, none unless a test marked some. */
    public Observable<com.github.lukaspili.reactivebilling.d.b_2> a(
            final com.github.lukaspili.reactivebilling.a.c_2 purchaseType, final String continuationToken) {
        return Observable.fromCallable(new Callable<com.github.lukaspili.reactivebilling.d.b_2>() {
            @Override
            public com.github.lukaspili.reactivebilling.d.b_2 call() {
                final List<com.github.lukaspili.reactivebilling.d.b_2.a_2> purchases = new ArrayList<>();
                for (Map.Entry<String, String> owned : OWNED.entrySet()) {
                    purchases.add(new com.github.lukaspili.reactivebilling.d.b_2.a_2(
                            new com.github.lukaspili.reactivebilling.a.a_2(owned.getValue(),
                                    com.github.lukaspili.reactivebilling.a.b_2.PURCHASED)));
                }
                return new com.github.lukaspili.reactivebilling.d.b_2(RESULT_OK, purchases);
            }
        });
    }

    /** getSkuDetails: every requested SKU is listed as available at PRICE. */
    public Observable<com.github.lukaspili.reactivebilling.d.c_2> a(
            final com.github.lukaspili.reactivebilling.a.c_2 purchaseType, final String... productIds) {
        return Observable.fromCallable(new Callable<com.github.lukaspili.reactivebilling.d.c_2>() {
            @Override
            public com.github.lukaspili.reactivebilling.d.c_2 call() {
                final List<com.github.lukaspili.reactivebilling.a.d_2> details = new ArrayList<>();
                for (String productId : productIds) {
                    details.add(new com.github.lukaspili.reactivebilling.a.d_2(productId, purchaseType, PRICE));
                }
                return new com.github.lukaspili.reactivebilling.d.c_2(RESULT_OK, details);
            }
        });
    }

    /** consumePurchase: an owned purchase is consumed (no longer owned); any other token is not owned. */
    public Observable<com.github.lukaspili.reactivebilling.d.e_2> a(final String purchaseToken) {
        return Observable.fromCallable(new Callable<com.github.lukaspili.reactivebilling.d.e_2>() {
            @Override
            public com.github.lukaspili.reactivebilling.d.e_2 call() {
                for (Map.Entry<String, String> owned : OWNED.entrySet()) {
                    if (owned.getValue().equals(purchaseToken) && OWNED.remove(owned.getKey(), purchaseToken)) {
                        return new com.github.lukaspili.reactivebilling.d.e_2(RESULT_OK);
                    }
                }
                return new com.github.lukaspili.reactivebilling.d.e_2(RESULT_ITEM_NOT_OWNED);
            }
        });
    }

    /**
     * startPurchase: no payment service is reachable to take a purchase, so none completes. An owned
     * SKU answers ITEM_ALREADY_OWNED, any other SERVICE_UNAVAILABLE.
     */
    public Observable<com.github.lukaspili.reactivebilling.d.e_2> a(final String productId,
            final com.github.lukaspili.reactivebilling.a.c_2 purchaseType, final String developerPayload,
            final Bundle extras) {
        return Observable.fromCallable(new Callable<com.github.lukaspili.reactivebilling.d.e_2>() {
            @Override
            public com.github.lukaspili.reactivebilling.d.e_2 call() {
                return new com.github.lukaspili.reactivebilling.d.e_2(OWNED.containsKey(productId)
                        ? RESULT_ITEM_ALREADY_OWNED : RESULT_SERVICE_UNAVAILABLE);
            }
        });
    }

    /** purchaseFlow: the results of started purchases; as none completes, it never emits. */
    public Observable<com.github.lukaspili.reactivebilling.d.d_2> b() {
        return Observable.never();
    }
}

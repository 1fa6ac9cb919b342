/*
 * Shows the app's menu as a RecyclerView list fed by MenuAdapter, and runs the in-app "remove_ads"
 * product through RxJava billing chains. Taps go back through MenuAdapter.MenuListener: menu
 * entries open in MenuActivity, favourites are deleted from or saved through cityStore, and a
 * purchase request starts startPurchase. Billing results come back on the main thread and update
 * shared fields (product, purchase) and the adapter's purchase row. onAttach must run first
 * because every chain and every MenuActivity cast uses activity2. onCreate subscribes to purchase
 * results for the fragment's whole life, and onStart reloads the product and what is owned.
 */
package se.jalrerex.climendo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import timber.log.Timber;
import se.jalrerex.climendo.adapter.MenuAdapter;
import se.jalrerex.climendo.dao.FavouriteEntity;
import se.jalrerex.climendo.helper.WeatherViews;
import se.jalrerex.climendo.helper.DividerDecoration;
import se.jalrerex.climendo_basic.R;

import java.util.List;

public class MainMenuFragment extends AbstractForecastFragment {

    /**
     * Returned unchanged by getFragmentTag.
     */
    private static final String TAG = "h";

    /**
     * Set in onAttach from the Context, so the host must be an AppCompatActivity or the cast
     * throws ClassCastException; several methods also cast it to MenuActivity.
     */
    private AppCompatActivity activity2;
    /**
     * Created in onCreate; the billing callbacks below read this field when they run, so it must
     * be set by the time results arrive.
     */
    private MenuAdapter adapter;
    /**
     * Only the purchase-result stream from onCreate is kept here, so only that one is unsubscribed
     * in onDestroy.
     */
    private Subscription subscription;
    /**
     * Null until loadPurchases emits a product; onPurchaseRequested does nothing while it is null.
     */
    private com.github.lukaspili.reactivebilling.a.d_2 product;
    /**
     * Written by the onCreate stream and by loadPurchases whenever an owned item is recorded.
     */
    private com.github.lukaspili.reactivebilling.a.a_2 purchase;

    public static Fragment newInstance() {
        return new MainMenuFragment();
    }

    public static String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to an AppCompatActivity host, as described for activity2.
        activity2 = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the toolbar menu is not built.
        setHasOptionsMenu(true);

        // Subscribed once per fragment instance; every result that arrives passes through the
        // flatMap before reaching the Observer below.
        subscription = com.github.lukaspili.reactivebilling.c_2
                .a(activity2)
                .b()
                .flatMap(new Func1<com.github.lukaspili.reactivebilling.d.d_2, Observable<com.github
                        .lukaspili.reactivebilling.d.d_2>>() {
                    @Override
                    public Observable<com.github.lukaspili.reactivebilling.d.d_2> call(
                            final com.github.lukaspili.reactivebilling.d.d_2 result) {

                        // Reads the flag from the Bundle returned by result.c(); it is the same
                        // key startPurchase writes, and a missing key yields false.
                        final boolean consume = result.c().getBoolean("consume");
                        // Stored before a_() is checked, so this field is overwritten even for
                        // results that are handled as failures.
                        purchase = result.b();

                        // Consume the purchase right away when the purchase was started with "consume"
                        if (result.a_() && consume) {

                            // Taken only when a_() is true and the "consume" flag is set; it makes
                            // a second billing call with result.b().a(), runs it on the io
                            // scheduler and delivers on the main thread.
                            return com.github.lukaspili.reactivebilling.c_2
                                    .a(activity2)
                                    .a(result.b().a())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .map(new Func1<com.github.lukaspili.reactivebilling.d
                                            .e_2, com.github.lukaspili.reactivebilling.d.d_2>() {
                                        @Override
                                        public com.github.lukaspili.reactivebilling.d.d_2 call(
                                                com.github.lukaspili.reactivebilling.d.e_2 response) {

                                            // When the second call's a_() is true, the original
                                            // result is passed on unchanged, so handlePurchase
                                            // sees the purchase itself.
                                            if (response.a_()) {
                                                return result;
                                            }

                                            // Otherwise the result is replaced by a new d_2 that
                                            // carries only response.e(), so the original purchase
                                            // data does not reach handlePurchase.
                                            return new com.github.lukaspili.reactivebilling.d
                                                    .d_2
                                                    (response.e(), null, null, null, false);
                                        }
                                    });
                        } else {
                            // Any other result, including one where a_() is false, goes on
                            // unchanged and handlePurchase decides what to do with it.
                            return Observable.just(result);
                        }
                    }
                })
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Under RxJava rules onError ends the stream, so after one error no
                        // further purchase results are handled for this fragment.
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {

                        // The Observer is raw, so each item arrives as Object and is cast back to
                        // the d_2 that the flatMap emits.
                        handlePurchase((com.github.lukaspili.reactivebilling.d.d_2) o);
                    }

                    public void handlePurchase(com.github.lukaspili
                            .reactivebilling.d.d_2 purchaseResult) {

                        // Three outcomes: a_() true, then d() true, otherwise the reason from e()
                        // is logged; a_() true with a state other than PURCHASED changes nothing.
                        if (purchaseResult.a_()) {

                            com.github.lukaspili.reactivebilling.a.a_2 purchased =
                                    purchaseResult.b();

                            if (purchased.b() ==
                                    com.github.lukaspili.reactivebilling.a.b_2.PURCHASED) {

                                // Only a PURCHASED item replaces the stored purchase, turns off
                                // the prompt, passes 8 to the adapter and sets the activity
                                // result.
                                purchase = purchased;

                                WeatherViews.disablePrompt();
                                adapter.refreshIapState(8);

                                Intent intent = new Intent();
                                // The extra is returned to whoever started this activity for a
                                // result, together with RESULT_OK.
                                intent.putExtra("intent_remove_ads", true);
                                activity2.setResult(Activity.RESULT_OK, intent);
                            }

                        } else if (purchaseResult.d()) {
                            Timber.w("purchaseFlow isCancelled");
                        } else {
                            Timber.w("purchaseFlow: " +
                                    WeatherViews.billingReason(purchaseResult.e()));
                        }
                    }
                });

        // cityStore is inherited from the parent class; the adapter shares it so deletions and
        // selections act on the same store.
        adapter = new MenuAdapter(activity2, cityStore);
        adapter.addMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View layout = inflater.inflate(R.layout.menu_main_view, container, false);

        RecyclerView recyclerView = layout.findViewById(R.id.menu_main_rv);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity2));
        // Each divider is inset by the dimension value rounded to whole pixels, for example 15.6
        // becomes 16.
        recyclerView.addItemDecoration(new DividerDecoration(
                ContextCompat.getDrawable(activity2, R.drawable.line_divider),
                Math.round(getResources().getDimension(R.dimen
                        .search_suggestion_horizontal_margin))));

        // Returning true lets change animations reuse the same ViewHolder instead of cross-fading
        // an old and a new one, so updated rows do not flicker.
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        });
        // Turning off splitting stops two rows from taking touches at the same time, so two taps
        // cannot fire two actions together.
        recyclerView.setMotionEventSplittingEnabled(false);

        adapter.setListener(new MenuAdapter.MenuListener() {

            @Override
            public void onMenuItemSelected(int menuId) {
                // The next line casts the host to MenuActivity, which must own the openMenuItem
                // handling.
                Timber.d("click: " + menuId);
                ((MenuActivity) activity2).openMenuItem(menuId);
            }

            @Override
            public void onPurchaseRequested() {

                // A tap before loadPurchases has stored a product is ignored rather than starting
                // a purchase with no product.
                if (product == null) {
                    return;
                }

                // consume is false here, so the onCreate stream sees no "consume" flag and takes
                // its pass-through branch.
                startPurchase(product, false);
            }

            @Override
            public void onFavouriteRemoved(FavouriteEntity favourite) {
                // A null favourite is ignored, so the store is never asked to delete null.
                if (favourite != null) {
                    cityStore.deleteFavourite(favourite);
                }
            }

            @Override
            public void onCitySelected(FavouriteEntity city) {
                if (city != null) {
                    // The chosen city is saved through cityStore first, then the activity is
                    // closed, so the previous screen can read the new city.
                    WeatherViews.saveStoredCity(city, cityStore);
                    activity2.finish();
                }
            }
        });

        return layout;
    }

    /**
     * For each owned item, this calls c_2 with owned.a(), the same call onCreate makes on its
     * consume branch. Each response whose a_() is true re-enables the prompt, passes product to
     * the adapter and sets the remove_ads result.
     */
    public void queryPurchases() {

        com.github.lukaspili.reactivebilling.c_2
                .a(activity2)
                .a(com.github.lukaspili.reactivebilling.a.c_2.PRODUCT, (String) null)
                .flatMap(new Func1<com.github.lukaspili.reactivebilling.d.b_2, Observable<com.github
                        .lukaspili.reactivebilling.d.b_2.a_2>>() {
                    @Override
                    public Observable<com.github.lukaspili.reactivebilling.d.b_2.a_2> call(
                            com.github.lukaspili.reactivebilling.d.b_2 details) {
                        Timber.d("");

                        // Observable.from emits each entry of the list separately, so every later
                        // step runs once per entry and an empty list emits nothing.
                        return Observable.from(details.a());
                    }
                })
                .map(new Func1<com.github.lukaspili.reactivebilling.d.b_2
                        .a_2, com.github.lukaspili.reactivebilling.a.a_2>() {
                    @Override
                    public com.github.lukaspili.reactivebilling.a.a_2 call(
                            com.github.lukaspili.reactivebilling.d.b_2.a_2 detail) {
                        Timber.d("");
                        return detail.a();
                    }
                })
                .flatMap(new Func1<com.github.lukaspili.reactivebilling.a.a_2, Observable<com
                        .github.lukaspili.reactivebilling.d.e_2>>() {
                    @Override
                    public Observable<com.github.lukaspili.reactivebilling.d.e_2> call(
                            com.github.lukaspili.reactivebilling.a.a_2 owned) {
                        Timber.d("");
                        return com.github.lukaspili.reactivebilling.c_2.a(activity2).a(owned.a());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        handleResponse((com.github.lukaspili.reactivebilling.d.e_2) o);
                    }

                    public void handleResponse(com.github.lukaspili.reactivebilling.d.e_2
                                                       response) {

                        if (response.a_()) {

                            WeatherViews.enablePrompt();
                            // product can still be null here if loadPurchases has not yet emitted.
                            adapter.updatePurchase(product);

                            Intent intent = new Intent();
                            intent.putExtra("intent_remove_ads", true);
                            activity2.setResult(Activity.RESULT_OK, intent);
                        }
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        Timber.e(throwable, throwable.getMessage());
                    }
                });

        // These two calls run as soon as the chain is subscribed, before any billing result
        // arrives.
        WeatherViews.undismissPrompt();
        WeatherViews.enablePrompt();
    }

    private void startPurchase(final com.github.lukaspili.reactivebilling
                                       .a.d_2 product, final boolean consume) {

        // The flag rides in this Bundle under the same "consume" key that the onCreate stream
        // reads.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("consume", consume);

        // Because observeOn comes before the flatMap, the purchase call at the next step is made
        // on the main thread.
        com.github.lukaspili.reactivebilling.c_2
                .a(activity2)
                .a(com.github.lukaspili.reactivebilling.a.c_2.PRODUCT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<com.github.lukaspili.reactivebilling.d.e_2, Observable<com
                        .github.lukaspili.reactivebilling.d.e_2>>() {
                    @Override
                    public Observable<com.github.lukaspili.reactivebilling.d.e_2> call(
                            com.github.lukaspili.reactivebilling.d.e_2 response) {

                        // The purchase call is made only when the first step succeeds. Otherwise
                        // Observable.empty() is returned and no purchase is started.
                        if (response.a_()) {
                            // Reached only when the first response's a_() is true; the call passes
                            // the product's a() and b(), null and the Bundle.
                            return com.github.lukaspili.reactivebilling.c_2.a(activity2).a(product
                                    .a(), product.b(), null, bundle);
                        } else {
                            return Observable.empty();
                        }
                    }
                })
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        handleResponse((com.github.lukaspili.reactivebilling.d.e_2) o);
                    }

                    public void handleResponse(final com.github.lukaspili
                                                       .reactivebilling.d.e_2 response) {

                        if (response.a_()) {
                            if (!response.a_()) {
                                Timber.w("startPurchase: " +
                                        WeatherViews.billingReason(response.e()));
                            }
                        } else {
                            // When a_() is false, only a description of e() is logged at debug
                            // level; nothing else changes.
                            Timber.d(WeatherViews.billingDescription(response.e()));
                        }
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are inflated into the host activity's own toolbar menu rather than the menu that
        // was passed in; clearing it first stops repeated calls from adding duplicate items.
        Menu toolbarMenu = ((MenuActivity) activity2).getMenuView().getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.menu_main_menu, toolbarMenu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Running this on every start refreshes the product and what is owned each time the
        // fragment becomes visible again.
        loadPurchases();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title view may be null, so it is only set when the host provides one.
        TextView title = ((MenuActivity) activity2).getTitleView();
        if (title != null) {
            title.setText(R.string.menu);
        }
    }

    @Override
    public void onDestroy() {

        // An exception thrown while unsubscribing is logged instead of being rethrown, so
        // super.onDestroy still runs; nulling the field prevents a second unsubscribe.
        try {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Chains three steps: looks up the "remove_ads" product, stores each product found and shows
     * it in the adapter, then asks for owned items, which handleDetails checks. If two products
     * came back, the owned-items query would run twice.
     */
    private void loadPurchases() {
        com.github.lukaspili.reactivebilling.c_2
                .a(activity2)
                .a(com.github.lukaspili.reactivebilling.a.c_2.PRODUCT, new String[]{"remove_ads"})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<com.github.lukaspili.reactivebilling.d.c_2, Observable<com.github
                        .lukaspili.reactivebilling.a.d_2>>() {
                    @Override
                    public Observable<com.github.lukaspili.reactivebilling.a.d_2> call(
                            com.github.lukaspili.reactivebilling.d.c_2 response) {

                        // On failure the error text goes to the adapter and Observable.empty() is returned,
                        // so product stays as it was and no purchase lookup follows.
                        if (response.a_()) {
                            return Observable.from(response.a());
                        }

                        Timber.w(WeatherViews.billingReason(response.e()));

                        // On failure the description of e() is shown in the adapter's purchase row
                        // as well as being logged.
                        adapter.updateIapMessage(WeatherViews.billingDescription(response.e()));

                        return Observable.empty();
                    }
                })
                .flatMap(new Func1<com.github.lukaspili.reactivebilling.a.d_2, Observable<com
                        .github.lukaspili.reactivebilling.d.b_2>>() {
                    @Override
                    public Observable<com.github.lukaspili.reactivebilling.d.b_2> call(
                            com.github.lukaspili.reactivebilling.a.d_2 found) {

                        // Overwritten for every product emitted, so the last one wins.
                        product = found;

                        adapter.updatePurchase(product);

                        return com.github.lukaspili.reactivebilling.c_2
                                .a(activity2)
                                .a(com.github.lukaspili.reactivebilling.a.c_2
                                        .PRODUCT, (String) null);
                    }
                })
                .subscribe(new Action1() {

                    @Override
                    public void call(Object o) {
                        handleDetails((com.github.lukaspili
                                .reactivebilling.d.b_2) o);
                    }

                    public void handleDetails(final com.github.lukaspili
                            .reactivebilling.d.b_2 details) {

                        // When a_() is false the details are ignored and the purchase row is left
                        // as it was.
                        if (details.a_()) {

                            List<com.github.lukaspili.reactivebilling
                                    .d.b_2.a_2> list = details.a();

                            // Only the first entry is checked. An empty list means nothing is
                            // owned: the prompt is turned on and 0 is passed to the adapter. A
                            // first entry that is PURCHASED passes 8 instead. A null or
                            // non-PURCHASED first entry changes nothing.
                            if (list.size() > 0) {
                                com.github.lukaspili.reactivebilling.a.a_2 owned = list.get(0).a();
                                if (owned != null) {
                                    if (owned.b() ==
                                            com.github.lukaspili.reactivebilling.a.b_2.PURCHASED) {
                                        purchase = owned;
                                        WeatherViews.disablePrompt();

                                        adapter.refreshIapState(8);
                                    }
                                }
                            } else {
                                WeatherViews.enablePrompt();
                                adapter.refreshIapState(0);
                            }
                        }
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {

                        // The qualified call is needed because an unqualified handleError here
                        // would resolve to this inner method itself and recurse forever.
                        MainMenuFragment.this.handleError(throwable);
                    }
                });

    }

    /**
     * Shared error path for loadPurchases: the throwable is logged with its message and nothing
     * else is done.
     */
    private void handleError(Throwable t) {
        Timber.e(t, t.getMessage());
    }
}

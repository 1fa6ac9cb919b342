package se.jalrerex.climendo.controller;

import android.os.Handler;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A page of the statistics screen. The server answers with a status. "CREATED" carries the data,
 * "PROGRESS" means it is still being compiled (the accuracy dialog tells the user so, and the page
 * asks again) and anything else, like "ERROR", shows the error dialog.
 * Only a complete answer stops the next resume from asking again.
 */
public abstract class StatisticsPageFragment<T> extends AbstractForecastFragment {

    /** How long the page waits before asking again while the server answers "PROGRESS". */
    private static final long RETRY_DELAY_MS = 5000;
    private final Handler retryHandler = new Handler();
    /** A page that is not resumed when the time comes asks on its next resume instead. */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) {
                load();
                showingProgress = true;
            }
        }
    };

    protected abstract Observable<T> request(int cityId);

    protected abstract boolean isComplete(T result);

    protected abstract String statusOf(T result);

    protected abstract void show(T result);

    @Override
    public void onResume() {
        Timber.d("onResume()");
        super.onResume();
        if (!showingProgress) {
            load();
            showingProgress = true;
        }
    }

    /**
     * Unsubscribes any request in flight first, so only one answer at a time reaches the page.
     */
    public void load() {
        if (forecastSubscription != null) {
            forecastSubscription.unsubscribe();
        }
        showProgress(activity, getCityName());

        forecastSubscription = request(getCityId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<T>() {
                    @Override
                    public void call(T result) {
                        hideProgress();
                        if (isComplete(result)) {
                            dismissAccuracyDialog();
                            show(result);
                        } else {
                            showingProgress = false;
                            if (result != null && "PROGRESS".equals(statusOf(result))) {
                                showAccuracyDialog();
                                retryHandler.removeCallbacks(retry);
                                retryHandler.postDelayed(retry, RETRY_DELAY_MS);
                            } else {
                                showAccurateError();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable);
                        showingProgress = false;
                        hideProgress();
                        showAccurateError();
                    }
                });
    }
}

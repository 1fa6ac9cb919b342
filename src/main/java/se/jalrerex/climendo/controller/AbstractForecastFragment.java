/*
 * Holds the state and helpers shared by the forecast screens. onAttach keeps the host activity,
 * and onCreate uses it to build the repository and preference store and to take the tracker from
 * the application object, so both must run before the city getters or any dialog is used.
 * bindViews picks one of two progress layouts by API level, and showProgress and hideProgress
 * branch on the same test, since each branch binds only the views it uses. The accuracy dialog is
 * built once and reused, with a flag that keeps it hidden after the user closes it until
 * dismissAccuracyDialog clears it. onDestroy unsubscribes the two subscription fields that
 * subclasses fill.
 */
package se.jalrerex.climendo.controller;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

import se.jalrerex.climendo.ClimendoApplication;
import se.jalrerex.climendo.dao.CurrentEntity;
import se.jalrerex.climendo.helper.PreferenceStore;
import se.jalrerex.climendo.helper.WeatherRepository;
import se.jalrerex.climendo.model.AccuracyData;
import se.jalrerex.climendo.model.HistoricalData;
import se.jalrerex.climendo_basic.R;

/**
 * Abstract super class for the app's fragments.
 * Handles common attributes and methods
 */
public abstract class AbstractForecastFragment extends Fragment  {

    /**
     * Built in onCreate and read by subclasses, for example when ComparisonFragment formats the
     * hour of a period.
     */
    protected PreferenceStore settingsStore;
    /**
     * Source of the current city for getCityId and getCityName; null until onCreate runs.
     */
    public WeatherRepository cityStore;
    /**
     * Set in onAttach by casting the context, so a host that is not an AppCompatActivity makes
     * onAttach throw ClassCastException.
     */
    public AppCompatActivity activity;
    /**
     * Not assigned in this class; onDestroy unsubscribes it only when a subclass has set it.
     */
    public CompositeSubscription subscriptions;
    protected Tracker tracker;

    protected Subscription forecastSubscription;

    protected boolean showingProgress = false;

    // Views related to the 'flipping' progress animation
    protected ImageView flippingImage;
    protected LinearLayout progressLayout;
    /**
     * A new animator is stored here on each startFlipping call; it stays null until the first
     * call, which hideProgress checks for.
     */
    private AnimatorSet flippingAnimator;

    // Views related to the 'spinning' progress animation
    protected TextView progressLabel;
    /**
     * Bound only on API levels up to Honeycomb, so it stays null on newer devices.
     */
    private ContentLoadingProgressBar loadingBar;
    protected SwipeRefreshLayout swipeRefresh;

    /**
     * Created lazily on the first showAccuracyDialog call and reused after that.
     */
    private AlertDialog accuracyDialog;
    /**
     * Set when the user taps OK on the accuracy dialog, and kept until dismissAccuracyDialog
     * clears it.
     */
    private boolean dialogCancelled = false;

    protected boolean inBackground = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity set in onAttach, which the fragment lifecycle runs before onCreate.
        cityStore = new WeatherRepository(activity);
        settingsStore = new PreferenceStore(activity);

        // Obtain the shared Tracker instance.
        ClimendoApplication application = (ClimendoApplication) activity.getApplication();
        // The cast requires the app's Application class to be ClimendoApplication.
        tracker = application.getTracker();
    }

    /**
     * Use current city id if any exists in the repository. Else return
     * Stockholm as default.
     *
     * @return the id of the corresponding city
     */
    public int getCityId() {
        CurrentEntity currentCity = cityStore.getCurrent();
        if (currentCity != null) {
            return currentCity.getCityId();
        } else {
            return 2673730; // Stockholm
        }
    }

    /**
     * Use current city name if any exists in the repository. Else return
     * Stockholm as default.
     *
     * @return the name of the corresponding city
     */
    public String getCityName() {
        CurrentEntity currentCity = cityStore.getCurrent();
        if (currentCity != null) {
            return currentCity.getName();
        } else {
            return "Stockholm";
        }
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy()...unsubscribe()");
        if (subscriptions != null) {
            // Each field is null-checked because a subclass may never assign it.
            subscriptions.unsubscribe();
        }
        if (forecastSubscription != null) {
            forecastSubscription.unsubscribe();
        }

        super.onDestroy();
    }

    /**
     * Dismiss the snackbar if it is shown
     */
    public void dismissSnackbar(final Snackbar snackbar) {
        if (snackbar != null && snackbar.isShown()) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread. A zero delay still queues the dismissal, so
            // it runs after the current message finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();
                }
            }, 0);
        }
    }

    /**
     * Makes progress visible and correct text too
     *
     * @param context the context
     * @param name    the name
     */
    protected void showProgress(Context context, String name) {
        // Above Honeycomb the flipping image is used and context and name are ignored. Older
        // devices show the spinner with a label built from the fetching_data_for string and the
        // name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            startFlipping();
        } else {
            progressLabel.setText(context.getString(R.string.fetching_data_for, name));
            progressLabel.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.VISIBLE);
            loadingBar.show();
        }
    }

    /**
     * Hide the progress bar to indicate UI that data has presented
     */
    protected void hideProgress() {
        // Posted like dismissSnackbar, so the hiding runs after the current message. The views
        // bound in bindViews must still exist when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    flippingImage.setVisibility(View.GONE);
                    // Null when startFlipping has never run. The listener goes first, since its
                    // onAnimationEnd would start the animation again.
                    if (flippingAnimator != null) {
                        flippingAnimator.removeAllListeners();
                        flippingAnimator.end();
                    }
                } else {
                    // ContentLoadingProgressBar.hide may keep the bar on screen for its minimum
                    // show time if it appeared only recently.
                    loadingBar.hide();
                    progressLabel.setVisibility(View.GONE);
                }
            }
        }, 0);
    }

    /**
     * Error dialog for a failed forecast retrieval
     */
    public void showForecastError() {
        // No dialog is shown while the activity is finishing. setCancelable(false) means back
        // presses and outside taps do not close it; only the OK button does.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.could_not_fetch_forecast_title)
                    .setMessage(R.string.could_not_fetch_forecast_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Error dialog for a failed retrieval of the accurate provider
     */
    public void showAccurateError() {
        // Same as showForecastError, but with the message for the accurate provider.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.could_not_fetch_forecast_title)
                    .setMessage(R.string.could_not_fetch_accurate_provider)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();
        }
    }

    protected void dismissAccuracyDialog() {
        // Cleared first, so the next showAccuracyDialog call can show the dialog again even if the
        // user had closed it.
        dialogCancelled = false;
        if (accuracyDialog != null && accuracyDialog.isShowing()) {
            accuracyDialog.dismiss();
        }
    }

    public void showAccuracyDialog() {
        // Built once, bound to the activity current at that moment, and reused by later calls.
        if (accuracyDialog == null) {
            accuracyDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.fetching_accuracy_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // AlertDialog buttons close the dialog themselves. The flag only
                            // records the choice, so later calls keep it hidden.
                            dialogCancelled = true;
                        }
                    })
                    .setCancelable(false)
                    .create();

        }
        // Shows the dialog only if it is not already up, the user has not closed it since the last
        // dismissAccuracyDialog, and the activity is not finishing.
        if (!accuracyDialog.isShowing() && !dialogCancelled && !activity.isFinishing()) {
            accuracyDialog.show();
        }
    }

    public void setShowingProgress(boolean showingProgress) {
        this.showingProgress = showingProgress;
    }

    public void bindViews(View rootView) {
        // Uses the same API test as showProgress and hideProgress. The views of the other branch
        // stay null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            flippingImage = rootView.findViewById(R.id.image);
            progressLayout = rootView.findViewById(R.id.progress_bar_linear_layout_flipping);
            // Hidden at bind time, so nothing shows until showProgress runs.
            progressLayout.setVisibility(View.GONE);
        } else {
            progressLabel = rootView.findViewById(R.id.progress_bar_label);
            progressLabel.setVisibility(View.GONE);

            loadingBar = rootView.findViewById(R.id.content_loading_progress_bar);
            loadingBar.setVisibility(View.GONE);

            progressLayout = rootView.findViewById(R.id.progress_bar_linear_layout_spinning);
            progressLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Each call inflates and starts a new animator in flippingAnimator, and hideProgress ends only
     * the animator stored there, so each call should be paired with a hideProgress.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void startFlipping() {
        // Each animation run shows the next of the 6 flipping images
        final int[] index = {0};
        final int[] drawables = {
                R.drawable.ic_flipping_0,
                R.drawable.ic_flipping_1,
                R.drawable.ic_flipping_2,
                R.drawable.ic_flipping_3,
                R.drawable.ic_flipping_4,
                R.drawable.ic_flipping_5
        };

        progressLayout.setVisibility(View.VISIBLE);
        flippingImage.setVisibility(View.VISIBLE);
        flippingAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.flipping);
        flippingAnimator.setTarget(flippingImage);
        // On an AnimatorSet, setDuration applies 150 ms to every child animation, replacing the
        // durations in the XML.
        flippingAnimator.setDuration(150);
        flippingAnimator.setInterpolator(new LinearInterpolator());

        flippingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restarting from onAnimationEnd loops the animation, and each restart fires
                // onAnimationStart, which changes the image. hideProgress removes this listener
                // before it ends the animation.
                flippingAnimator.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The index advances before the image is set, so starting from 0 the runs show
                // images 1, 2, 3, 4, 5, then wrap to 0, then 1 again.
                index[0] = (index[0] == drawables.length - 1) ? 0 : ++ index[0];
                flippingImage.setImageDrawable(ContextCompat.getDrawable(activity, drawables[index[0]]));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });

        flippingAnimator.start();
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * A null result counts as not complete, and so does any status other than CREATED.
     */
    protected boolean isAccuracyComplete(AccuracyData.AccuracyResult result) {
        if (result != null) {
            return isCreated(result.getStatus());
        } else {
            return false;
        }
    }

    protected boolean isHistoricalComplete(HistoricalData.HistoricalResult result) {
        if (result != null) {
            return isCreated(result.getStatus());
        } else {
            return false;
        }
    }

    private boolean isCreated(String status) {
        // Only "CREATED" returns true. "PROGRESS", "ERROR" and any other string fall through to
        // false.
        switch (status) {
            case "CREATED": {
                return true;
            }
            case "PROGRESS":
                return false;

            case "ERROR":
                return false;
        }
        return false;
    }

    /**
     * Empty by default; ComparisonFragment calls it when an ad in its list is clicked, so a
     * subclass overrides it to react.
     */
    protected void onReload() {

    }
}

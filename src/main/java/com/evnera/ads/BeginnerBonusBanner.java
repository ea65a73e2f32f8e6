/*
 * Shows a time-limited beginner bonus offer with a countdown that ticks each second, and starts
 * its in-app purchase when the offer is tapped and confirmed. In the normal path loadBonus runs
 * twice. The first call only creates the PurchaseManager, whose ready callback calls loadBonus
 * again to fetch the offer through loader 34. A successful load records the start time, starts the
 * countdown Runnable on the handler and queries existing purchases. The purchase callbacks and the
 * countdown set the content's visibility, and every change is broadcast through
 * HeaderVisibilityReceiver.
 */
package com.evnera.ads;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.a.loader.BeginnerBonusLoader;
import com.evnera.data.model.PurchaseOffer;
import com.evnera.receiver.HeaderVisibilityReceiver;
import com.evnera.ui.dialog.BeginnerBonusDialog;
import com.evnera.util.app.BeginnerBonusFormatter;
import com.evnera.util.app.CustomApplication;

/**
 * Shows the beginner bonus banner with its countdown and starts the bonus
 * purchase when clicked.
 */
public class BeginnerBonusBanner {
    /**
     * Stays null until a load succeeds; the click handler, updateLimitText and the countdown all
     * stop early while it is null.
     */
    private PurchaseOffer bonusInfo = null;
    private String bonusPrice;
    private View rootView;
    private TextView limitText;
    /**
     * Bound to the looper of the thread that constructs this object, so countdown ticks and view
     * updates run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Non-null while a countdown is scheduled; the task clears it when it stops, and loadBonus
     * posts a new task only when it is null.
     */
    private Runnable countdownTask;
    private PurchaseManager helper;
    private Callback callback;
    private View contentView;
    /**
     * True from the creation of the PurchaseManager until its onReadyChanged callback, so calls
     * made in between are ignored.
     */
    private boolean loading;
    /**
     * Seconds since the epoch at the last successful load; each load restarts the countdown from
     * the full expiry time.
     */
    private long startTime;

    public BeginnerBonusBanner(final Activity activity, Callback callback) {
        this.callback = callback;

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, for the caller to place through getView(); the offer content
        // stays hidden until a callback shows it.
        rootView = inflater.inflate(R.layout.view_beginner_bonus, null);
        contentView = rootView.findViewById(R.id.top_beginner_bonus);
        contentView.setVisibility(View.GONE);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the offer and the purchase helper exist do nothing.
                if (bonusInfo == null || helper == null) {
                    return;
                }
                // show beginner bonus modal
                BeginnerBonusDialog dlg = new BeginnerBonusDialog();
                // Confirming the dialog starts the purchase of the offer's Google Play product
                // with request code 10001; its result is handled when onActivityResult is
                // forwarded here.
                dlg.show(activity, bonusInfo,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // perform purchase
                                helper.launchPurchase(
                                        bonusInfo.googlePlayProductId,
                                        10001,
                                        bonusInfo.starNum);
                            }
                        }).show();
            }
        });
    }


    public interface Callback {
        public void onClose();
    }

    /**
     * The argument is the remaining seconds from the countdown, not the elapsed time; the text
     * updates only once a load has set both bonusInfo and limitText.
     */
    private void updateLimitText(long elapsed) {
        if (bonusInfo == null) {
            return;
        }
        if (limitText == null) {
            return;
        }
        String timeLeft = BeginnerBonusFormatter.formatExpiryTime(elapsed);
        String message = CustomApplication.appContext.getString(
                R.string.beginner_bonus_banner_title_one, bonusPrice, timeLeft);
        limitText.setText(message);
    }

    private void setContentVisible(boolean visible) {
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        HeaderVisibilityReceiver.sendVisibility(contentView.getContext(),
                contentView.getVisibility());
    }

    private Runnable createCountdownTask() {
        return new Runnable() {
            @Override
            public void run() {
                // current time in seconds
                long currentTime = System.currentTimeMillis() / 1000L;
                // The task stops and hides the offer when it has been cancelled, when no offer is
                // loaded (a later load that returns none counts too), or when the clock reads
                // earlier than startTime.
                if (countdownTask == null || bonusInfo == null
                        || currentTime < startTime) {
                    setContentVisible(false);
                    countdownTask = null;
                    return;
                }
                long elapsedTime = currentTime - startTime;
                long limitTime = bonusInfo.expirySeconds;

                // For example, expirySeconds 100 with elapsedTime 30 leaves a span of 70.
                long timeSpan = limitTime - elapsedTime;
                // With an expiry of 100 seconds, a tick at 99 elapsed seconds shows 1 second left;
                // the next tick, at 100, gives a span of 0 and hides the offer.
                if (timeSpan <= 0) {
                    setContentVisible(false);
                    countdownTask = null;
                    return;
                }
                // repost countdown task
                handler.postDelayed(this, 1000L);
                updateLimitText(timeSpan);
            }
        };
    }

    public View getView() {
        return rootView;
    }

    /**
     * Sets up the purchase helper on the first call, then loads the beginner
     * bonus info.
     */
    public synchronized void loadBonus(final Activity activity) {
        // Synchronized, together with the loading flag, so repeated calls during helper setup
        // cannot create a second PurchaseManager.
        if (loading) {
            // purchase helper is still being set up
            return;
        }
        if (this.helper == null) {
            // set up the purchase helper
            loading = true;
            helper = new PurchaseManager(activity,
                    new PurchaseManager.PurchaseCallback() {
                        @Override
                        public void onReadyChanged(boolean isReady) {
                            // The flag is cleared before the nested loadBonus call; otherwise that
                            // call would return at once and the offer would never load.
                            loading = false;
                            if (isReady) {
                                // if ready, load the bonus info
                                loadBonus(activity);
                            } else {
                                setContentVisible(false);
                            }
                        }

                        @Override
                        public void onPurchased() {
                            // Without a callback a purchase neither notifies anyone nor hides the
                            // offer.
                            if (callback == null) {
                                return;
                            }
                            // notify the callback and hide the banner
                            callback.onClose();
                            setContentVisible(false);
                        }

                        @Override
                        public void onExistingChecked(boolean hasPurchase) {
                            // The offer's visibility follows hasPurchase directly.
                            setContentVisible(hasPurchase);
                        }
                    });
        } else {
            // loader for the bonus banner info
            activity.getLoaderManager().restartLoader(34, null,
                    new LoaderManager.LoaderCallbacks<BeginnerBonusLoader.Result>() {
                        BeginnerBonusLoader bonusLoader;

                        @Override
                        public Loader<BeginnerBonusLoader.Result> onCreateLoader(int id, Bundle args) {
                            bonusLoader = new BeginnerBonusLoader(activity);
                            bonusLoader.forceLoad();
                            return bonusLoader;
                        }

                        @Override
                        public void onLoadFinished(Loader<BeginnerBonusLoader.Result> loader,
                                                   BeginnerBonusLoader.Result result) {
                            // Results arriving after the activity is destroyed are ignored, and
                            // the loader is destroyed once a result is handled so that id 34 can
                            // be restarted.
                            if (activity.isDestroyed()) {
                                return;
                            }
                            activity.getLoaderManager().destroyLoader(34);

                            if (result.success) {
                                // A successful result without an offer stores null here, so a
                                // running countdown hides the content on its next tick.
                                bonusInfo = result.beginnerBonus;

                                if (bonusInfo != null) {
                                    bonusPrice = BeginnerBonusFormatter.formatTimeLimit(bonusInfo);

                                    String bonusOfferText = BeginnerBonusFormatter
                                            .formatPriceAndStars(bonusInfo);
                                    TextView textPrice = (TextView) rootView
                                            .findViewById(R.id.top_beginner_bonus_price_text);
                                    limitText = (TextView) rootView
                                            .findViewById(R.id.top_beginner_bonus_limit_text);
                                    textPrice
                                            .setText(CustomApplication.appContext
                                                    .getString(
                                                            R.string.beginner_bonus_banner_title_two,
                                                            bonusOfferText));

                                    // initialize count down
                                    startTime = System.currentTimeMillis() / 1000L;
                                    // A countdown that is already running is not posted twice; it
                                    // reads the new startTime on its next tick.
                                    if (countdownTask == null) {
                                        countdownTask = createCountdownTask();
                                        handler.post(countdownTask);
                                    }

                                    // No visibility is set here; it is left to the purchase
                                    // helper's callbacks.
                                    helper.queryPurchase(
                                            bonusInfo.googlePlayProductId);
                                }

                            }
                        }

                        @Override
                        public void onLoaderReset(Loader<BeginnerBonusLoader.Result> loader) {

                        }
                    });
        }
    }

    /**
     * Returns false before any helper exists, so the caller knows the result was not handled here;
     * otherwise the helper decides.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null) {
            return false;
        }
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing if loadBonus was never called.
     */
    public void release() {
        if (helper != null) {
            helper.release();
        }
    }
}

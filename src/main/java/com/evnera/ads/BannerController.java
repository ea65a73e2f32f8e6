/*
 * Owns a BannerView, fills it with banners fetched by a background loader, and routes taps on a
 * banner to a web page, the store or registration. loadBanner restarts loader 47 with the get time
 * of the last successful load, and the loader's result replaces the banners on screen and sets the
 * view's visibility. Every visibility change goes through setVisible, which also broadcasts the
 * new state through HeaderVisibilityReceiver. Touch listeners on a hosting ListView or GridView
 * flag the banner on each touch-down.
 */
package com.evnera.ads;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import com.evnera.a.loader.BannerInfoLoader;
import com.evnera.data.model.Banner;
import com.evnera.receiver.HeaderVisibilityReceiver;
import com.evnera.ui.activity.RegisterActivity;
import com.evnera.ui.activity.StoreActivity;
import com.evnera.ui.activity.TopTabActivity;
import com.evnera.ui.activity.WebViewActivity;
import com.evnera.ui.adapter.BannerPagerAdapter;
import com.evnera.ui.customview.BannerView;

/**
 * Manages a BannerView: loading its banners, its visibility and banner clicks.
 */
public class BannerController {
    private BannerView banner;
    /**
     * Null until the first successful load; afterwards it holds the getTime of the latest
     * successful result and is passed to the next BannerInfoLoader.
     */
    private String lastGetTime = null;

    public BannerController(Activity activity) {
        this(activity, null);
    }

    /**
     * The banner starts hidden until a load returns at least one banner; listView may be null, in
     * which case no touch listener is attached.
     */
    public BannerController(final Activity activity, ListView listView) {
        banner = new BannerView(activity);

        setVisible(false);
        attachTouchListener(listView);

        banner.setBannerListener(new BannerPagerAdapter.OnBannerClickListener() {
            @Override
            public void onBannerClick(Banner banner) {
                String url = banner.url;
                // A prefix check, so both http and https addresses open in the in-app WebView with
                // the banner's web title; a URL that matches neither branch does nothing on tap.
                if (url.startsWith("http")) {
                    // direct to WebView
                    Intent intent = new Intent(
                            BannerController.this.banner.getContext(),
                            WebViewActivity.class);
                    intent.putExtra("EXTRA_URL", banner.url);
                    intent.putExtra("EXTRA_TITLE", banner.webTitle);
                    BannerController.this.banner.getContext().startActivity(
                            intent);
                } else if (url.equals("starbee-app://store")) {
                    // direct to starbee shop, or register if
                    // necessary
                    UserSession userSession = new UserSession();
                    // Without a stored token the user is sent to registration instead: through the
                    // TopTabActivity's own method when that is the host, otherwise by starting
                    // RegisterActivity for a result with request code 0.
                    if (!userSession.hasToken()) {
                        if (BannerController.this.banner.getContext() instanceof TopTabActivity) {
                            ((TopTabActivity) BannerController.this.banner
                                    .getContext()).openRegister();
                        } else {
                            RegisterActivity.startForResult((Activity) BannerController.this.banner.getContext(),
                                    0);
                        }
                        // Returning here keeps the store from opening before registration.
                        return;
                    }
                    Intent intent = new Intent(
                            BannerController.this.banner.getContext(),
                            StoreActivity.class);
                    BannerController.this.banner.getContext().startActivity(
                            intent);
                }
            }
        });
    }

    public View getView() {
        return banner;
    }

    /**
     * Loads the banners to be displayed.
     */
    public void loadBanner(final Activity activity) {
        // start loading banner
        activity.getLoaderManager().restartLoader(47, null,
                new LoaderManager.LoaderCallbacks<BannerInfoLoader.Result>() {
                    BannerInfoLoader bannerLoader;

                    @Override
                    public Loader<BannerInfoLoader.Result> onCreateLoader(int id, Bundle args) {
                        // Each loadBanner call restarts loader 47, so a new loader is built with
                        // the lastGetTime current at that moment.
                        bannerLoader = new BannerInfoLoader(activity,
                                lastGetTime);
                        bannerLoader.forceLoad();
                        return bannerLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<BannerInfoLoader.Result> loader,
                                               BannerInfoLoader.Result result) {
                        // Results that arrive after the activity is destroyed are dropped without
                        // touching views or lastGetTime.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        // The loader is discarded as soon as its result is consumed, so id 47
                        // stays free until the next loadBanner call.
                        activity.getLoaderManager().destroyLoader(47);

                        // A failed load leaves the current banners, their visibility and
                        // lastGetTime as they were.
                        if (result.success) {
                            // The get time is stored even when the result code is 2001.
                            BannerController.this.lastGetTime = result.getTime;

                            // With result code 2001 nothing on screen changes, so the banners from
                            // the previous load stay.
                            if (result.resultCode == 2001) {
                                return;
                            }

                            WindowManager wm = activity.getWindowManager();
                            Point sz = new Point();
                            wm.getDefaultDisplay().getSize(sz);
                            // The display width in pixels is passed with the result's two aspect
                            // ratio values so the banner can size its images.
                            banner.setImageRatio(sz.x,
                                    result.aspectRatioVertical,
                                    result.aspectRatioHorizontal);
                            // Clearing first stops banners from an earlier load from piling up; an
                            // empty list leaves the view cleared and hidden.
                            banner.clearBanners();
                            boolean bannerVisible = result.banners.size() > 0;
                            if (bannerVisible) {
                                banner.addBanners(result.banners);
                            }
                            setVisible(bannerVisible);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<BannerInfoLoader.Result> loader) {

                    }
                });
    }

    /**
     * Makes a touch-down on the given GridView disallow interception on the
     * banner.
     *
     * @param gridView the GridView on which a touch listener must be attached
     */
    public void attachTouchListener(GridView gridView) {
        if (gridView != null) {
            gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only touch-down flags the banner; returning false leaves every event to the
                    // grid's own handling, so it still scrolls.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        banner.setInterceptDisallowed(true);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Same behaviour as the GridView overload; a null list is skipped.
     */
    public void attachTouchListener(ListView listView) {
        if (listView != null) {
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        banner.setInterceptDisallowed(true);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Show or hide the banner.
     */
    public void setVisible(boolean visible) {
        // GONE takes the banner out of the layout instead of leaving an empty gap; reload runs on
        // every change, hide or show.
        banner.setBannerVisibility(visible ? View.VISIBLE : View.GONE);
        banner.reload();

        // The visibility sent is read back from the banner after the update, so listeners get
        // whatever state the view reports.
        HeaderVisibilityReceiver.sendVisibility(banner.getContext(),
                banner.getVisibility());
    }
}

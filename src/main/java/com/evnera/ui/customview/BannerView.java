/*
 * Shows banners in a ViewPager with a row of indicator dots and a timer that advances the page
 * every 4 seconds. Callers change the shared banner list with addBanners or clearBanners, then
 * call reload to refresh the adapter, rebuild one dot per banner and restart the timer. Timer
 * ticks run on a Timer thread and post their page changes through a Handler. Attaching to a window
 * starts the timer and detaching stops it.
 */
package com.evnera.ui.customview;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evnera.R;
import com.evnera.data.model.Banner;
import com.evnera.ui.adapter.BannerPagerAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * バナーを表示するViewをカプセル化するView
 * 
 */
public class BannerView extends LinearLayout {

    // Adapter,Listナドゥ コントロール用
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    private BannerPagerAdapter adapter;

    private View rootView;
    private ViewPager pager;
    private LinearLayout indicatorContainer;
    private ArrayList<BannerIndicatorItemView> indicatorItems = new ArrayList<BannerIndicatorItemView>();

    // タイマー用
    private Handler handler = new Handler();
    /**
     * Null whenever no schedule is active; restartTimer always replaces it with a fresh Timer,
     * because a cancelled Timer cannot be scheduled again.
     */
    private Timer timer;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.banners = new ArrayList<Banner>();

        View root = inflate(context, R.layout.view_banner_area, this);
        this.rootView = root.findViewById(R.id.root);
        this.indicatorContainer = root.findViewById(R.id.indicator);

        // The adapter is given this same list object, so later addBanners and clearBanners calls
        // act on the list passed here.
        this.adapter = new BannerPagerAdapter(this.banners, context);
        this.pager = root.findViewById(R.id.pager);
        this.pager.setAdapter(this.adapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateIndicators();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Every scroll callback, including those caused by the timer's own setCurrentItem,
                // cancels and reschedules the timer, so the next automatic advance comes a full 4
                // seconds after scrolling last reported.
                restartTimer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                restartTimer();
            }

        });

        restartTimer();
    }

    /*
     * タイマーを開始する
     */
    private synchronized void restartTimer() {
        stopTimer();
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread must not touch views, so each tick posts the page change to the
                // Handler, which was created on the thread that built this view.
                BannerView.this.handler.post(new Runnable() {
                    public void run() {
                        try {
                            int count = BannerView.this.banners.size();
                            if (count <= 1) {
                                return;
                            }
                            int page = pager.getCurrentItem();
                            page++;
                            // Wraps past the last page: with 3 banners, current page 2 becomes 3,
                            // which is not below 3, so the pager returns to page 0 with a smooth
                            // scroll.
                            if (page >= count) {
                                page = 0;
                            }
                            BannerView.this.pager.setCurrentItem(page, true);
                        }
                        catch (Exception e) {
                            // タイマーエラーは握りつぶして早々にタイマーを終了する。
                            BannerView.this.timer.cancel();
                        }
                    }
                });
            }
        }, 4000, 4000);
    }

    /*
     * タイマーを停止する
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The Timer thread would otherwise outlive the screen and keep posting to it.
        stopTimer();
        super.onDetachedFromWindow();
    }

    /*
     * インジケーターを再構成する
     */
    private void rebuildIndicators() {
        // The dots are rebuilt from scratch so their count matches the banners; with fewer than
        // two banners the row is left empty.
        this.indicatorContainer.removeAllViews();
        this.indicatorItems.clear();
        int count = this.banners.size();
        if (count <= 1) {
            return;
        }
        for (int i = 0; i < count; i++) {
            BannerIndicatorItemView item = new BannerIndicatorItemView(getContext());
            this.indicatorItems.add(item);
            this.indicatorContainer.addView(item);
        }
    }
    
    /*
     * インジケーターを更新する
     */
    private void updateIndicators() {
        int count = this.indicatorItems.size();
        if (count <= 1) {
            return;
        }
        for (int i = 0; i < count; i++) {
            BannerIndicatorItemView item = this.indicatorItems.get(i);
            // Marks as active only the dot whose index equals the pager's current page.
            item.setActive(i == this.pager.getCurrentItem());
        }
    }
    
    /**
     * バナーをすべてクリアする。
     */
    public void clearBanners() {
        // Only empties the list; the adapter and the indicators keep their old state until reload
        // is called.
        this.banners.clear();
    }

    /**
     * バナーの画像の比率を指定する
     * 
     * @param width 一枚あたりの横幅(px)
     * @param heightRatio 画像の比率(縦)
     * @param widthRatio 画像の比率(横)
     */
    public void setImageRatio(int width, int heightRatio, int widthRatio) {
        // Height follows the aspect ratio: width 720 with a 9:16 ratio gives 0.5625 and a height
        // of 405 px, truncated by the int cast.
        float ratio = (float) heightRatio / (float) widthRatio;
        int height = (int) (width * ratio);
        this.pager.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }
    
    /**
     * バナーを追加する
     */
    public void addBanners(ArrayList<Banner> banners) {
        this.banners.addAll(banners);
    }

    /**
     * 画面上でスワイプイベントをBannerが取らないようにする
     */
    public void setInterceptDisallowed(boolean disallow) {
        this.pager.requestDisallowInterceptTouchEvent(disallow);
    }

    /**
     * 現在Viewに設定されているアイテムでBannerを再表示する。
     */
    public void reload() {
        // Order matters: the adapter learns of the new list first, the dots are rebuilt before
        // updateIndicators reads them, and the timer restarts so the first automatic advance waits
        // a full interval.
        this.adapter.notifyDataSetChanged();
        rebuildIndicators();
        updateIndicators();
        restartTimer();
    }

    /**
     * バナータップ時のリスナーを設定する
     */
    public void setBannerListener(BannerPagerAdapter.OnBannerClickListener listener) {
        if(this.adapter!=null) {
            this.adapter.setOnBannerClickListener(listener);
        }
    }
    
    /**
     * Base View の visibility を設定する
     */
    public void setBannerVisibility(int visibility) {
        this.rootView.setVisibility(visibility);
    }
}

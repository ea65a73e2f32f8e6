/*
 * A SwipeRefreshLayout that stops intercepting a touch once it has moved sideways by more than the
 * system touch slop, so a horizontally scrolling child can keep the gesture.
 */
package com.evnera.ui.customview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * スワイプ時にスクロールViewと横スクロールをかち合わないよう対応したSwipeView
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private float lastTouchX;
    private int touchSlop;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        this.touchSlop = config.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            // ACTION_DOWNの場合はx座標を退避
            case MotionEvent.ACTION_DOWN:
                MotionEvent actionDown = MotionEvent.obtain(event);
                this.lastTouchX = actionDown.getX();
                actionDown.recycle();
                break;
            case MotionEvent.ACTION_MOVE:
                // 横方向の移動距離が基準値を越えた場合はイベントを横のスクロールViewに奪わせる
                if (Math.abs(event.getX() - this.lastTouchX) > this.touchSlop) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}

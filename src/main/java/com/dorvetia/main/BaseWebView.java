/*
 * Base WebView that wraps its context with a configuration context in every constructor and ties
 * pull-to-refresh to the page's scroll position. A touch-down turns the swipe control off, and an
 * over-scroll clamped vertically turns it back on, so refresh is offered only when the page cannot
 * scroll further. SmartWebView instances report through the SwipeRefreshToggle passed in, and
 * SmartAppsWebView instances report through AppsFragment. Scroll changes go to an optional
 * listener.
 */
package com.dorvetia.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.dorvetia.main.apps.SmartAppsWebView;

import unnamed.AppsFragment;
import unnamed.ConfigurationContextKt;

public class BaseWebView extends WebView {
    public interface SwipeRefreshToggle {
        public void setEnabled(boolean enable);
    }
    public interface OnScrollChangedListener {
        public void onScrolled(WebView webView, int currentX, int currentY, int oldX, int oldY);
    }
    private OnScrollChangedListener scrollChangedCallback;
    private SwipeRefreshToggle swipeRefreshState;

    public BaseWebView(Context context) {
        super(ConfigurationContextKt.wrapWithConfiguration(context));
    }

    /**
     * Only this constructor stores the toggle that onOverScrolled and onTouchEvent call for
     * SmartWebView instances.
     */
    public BaseWebView(Context context, SwipeRefreshToggle swipeRefreshState) {
        super(ConfigurationContextKt.wrapWithConfiguration(context));

        this.swipeRefreshState = swipeRefreshState;
    }

    public BaseWebView(Context context, AttributeSet attr) {
        super(ConfigurationContextKt.wrapWithConfiguration(context), attr);
    }

    public BaseWebView(Context context, AttributeSet attr, int defStyle) {
        super(ConfigurationContextKt.wrapWithConfiguration(context), attr, defStyle);
    }

    /**
     * Returns the current on scroll callback
     */
    public final OnScrollChangedListener getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // clampedY means the vertical scroll has hit an edge, such as the top of the page, so the
        // swipe gesture may take over.
        if (clampedY) {
            if (this instanceof SmartWebView) {
                swipeRefreshState.setEnabled(true);
            } else if (this instanceof SmartAppsWebView) {
                AppsFragment.Companion.setSwipeEnabled(true);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, scroll changes reach only the superclass.
        if(scrollChangedCallback != null) scrollChangedCallback.onScrolled(this, l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (this instanceof SmartWebView) {
                swipeRefreshState.setEnabled(false);
            } else if (this instanceof SmartAppsWebView) {
                AppsFragment.Companion.setSwipeEnabled(false);
            }
        }
        // Reports the event as consumed whatever the superclass returned.
        return true;
    }

    /**
     * Set the on scroll callback
     */
    public final void setOnScrollChangedCallback(OnScrollChangedListener listener) {
        scrollChangedCallback = listener;
    }
}

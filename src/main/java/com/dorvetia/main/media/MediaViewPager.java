/*
 * A ViewPager that catches the IllegalArgumentException the base class can throw while deciding
 * whether to intercept a touch. In that case it reports the event as not intercepted, so the touch
 * goes on to the child views.
 */
package com.dorvetia.main.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import kotlin.jvm.internal.Intrinsics;

public final class MediaViewPager extends ViewPager {
    public MediaViewPager(Context context) {
        // Delegates to the two-argument constructor with no attributes; the null check on context
        // runs only after that constructor has finished.
        this(context, null);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "ev");
        try {
            return super.onInterceptTouchEvent(motionEvent);
        } catch (IllegalArgumentException e) {
            // the event is not intercepted when the pager rejects it
            return false;
        }
    }

    public MediaViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}

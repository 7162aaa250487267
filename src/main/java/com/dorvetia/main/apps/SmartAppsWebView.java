/*
 * A WebView subclass whose three constructors hand their arguments to BaseWebView's matching
 * constructors unchanged. Afterwards they reject a null context, and in the attribute-set forms a
 * null attribute set, through Kotlin's parameter null checks.
 */
package com.dorvetia.main.apps;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvetia.main.BaseWebView;

import kotlin.jvm.internal.Intrinsics;

public final class SmartAppsWebView extends BaseWebView {
    public SmartAppsWebView(Context context) {
        super(context);
        // The check runs only after super returns, so BaseWebView's constructor has already
        // received a null argument by the time this throws.
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public SmartAppsWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attributeSet, "attrs");
    }

    public SmartAppsWebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attributeSet, "attrs");
    }
}

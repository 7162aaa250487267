/*
 * Removes the toolbar logo from layout once its shrink-and-fade animation ends, so the search text
 * fading in takes its place.
 */
package com.dorvetia.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HeaderFadeListener extends AnimatorListenerAdapter {
    final MainActivity mainActivity;

    HeaderFadeListener(MainActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        MainActivity.getLogoView(mainActivity).setVisibility(View.GONE);
    }
}

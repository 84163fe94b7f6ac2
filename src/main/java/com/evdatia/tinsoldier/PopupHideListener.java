/*
 * Animation listener that sets the given popup layout to GONE when its fade-out ends, so privacy()
 * finds it GONE and fades it in again next time.
 */
package com.evdatia.tinsoldier;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;

class PopupHideListener extends AnimatorListenerAdapter {
    final Splash splash;
    final LinearLayout popup;

    PopupHideListener(Splash splash, LinearLayout popup) {
        this.splash = splash;
        this.popup = popup;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // GONE also removes the transparent popup from layout and touch handling.
        popup.setVisibility(View.GONE);
    }
}

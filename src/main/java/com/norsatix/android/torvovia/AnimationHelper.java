/*
 * Runs fade animations on a view and keeps its visibility in step with them. fadeIn hides the
 * view, starts the animation and makes the view visible once the animation begins. fadeOut plays
 * the animation on the visible view and sets it GONE only when the animation ends. Both load their
 * animation through the view's own context.
 */
package com.norsatix.android.torvovia;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public abstract class AnimationHelper {
    public static void fadeIn(final View parent) {
        Animation a = AnimationUtils.loadAnimation(parent.getContext(), AnimIds.fadeIn);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // The view is hidden here and is made visible again only by onAnimationStart above.
        parent.setVisibility(View.GONE);
        parent.startAnimation(a);
    }

    public static void fadeOut(final View parent) {
        Animation a = AnimationUtils.loadAnimation(parent.getContext(), AnimIds.fadeOut);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the view only at the end lets the fade play out on the still-visible
                // view; without this step the view would stay visible after the animation.
                parent.setVisibility(View.GONE);
            }
        });
        parent.startAnimation(a);
    }
}

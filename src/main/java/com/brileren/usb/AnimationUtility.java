/*
 * Animates a layout's background from its current color to a color resource over 500 ms, mixing
 * the two through ArgbEvaluator on each animation frame.
 */
package com.brileren.usb;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

public final class AnimationUtility {

    private AnimationUtility() {/* no instantiation */}

    public static void colorAnimation(ViewGroup layout, int toColor, Context context) {
        // With no background yet, the animation starts from colorPrimary; otherwise the background
        // must be a ColorDrawable, as setBackgroundColor in the update listener leaves it, or the
        // cast throws.
        int colorFrom = layout.getBackground() == null
                ? ContextCompat.getColor(context, R.color.colorPrimary)
                : ((ColorDrawable) layout.getBackground()).getColor();

        int colorTo = ContextCompat.getColor(context, toColor);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(500);
        colorAnimation.addUpdateListener(animator -> layout.setBackgroundColor((int) animator.getAnimatedValue()));
        colorAnimation.start();
    }
}

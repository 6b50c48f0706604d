// Stand-in for MPAndroidChart's Easing (refused here): the easing curves that the charts' entry
// animations follow.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public interface EasingFunction extends TimeInterpolator {
    }

    public static final EasingFunction EaseInQuad = t -> t * t;
}

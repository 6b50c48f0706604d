// Stand-in for atifsoftwares' Animatoo (not served here): sets the activity transition, a slide
// to the left or to the right, for the activity that was just started or finished.
package com.blogspot.atifsoftwares.animatoolib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.nortazo.orange.R;

public final class Animatoo {

    public static final Animatoo INSTANCE = new Animatoo();

    private Animatoo() {
    }

    private static Activity activity(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    public void animateSlideLeft(Context context) {
        activity(context).overridePendingTransition(R.anim.animatoo_slide_in_right, R.anim.animatoo_slide_out_left);
    }

    public void animateSlideRight(Context context) {
        activity(context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}

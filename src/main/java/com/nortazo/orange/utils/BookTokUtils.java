/*
 * Picks one of 24 bundled drawables at random, with equal chance for each, and loads it from the
 * given Context's resources. randomIcon draws an index in 1..24 through randomIdx, which uses the
 * shared Random, and a switch maps that index to a fixed drawable resource. Each call is
 * independent, so the same icon can come up twice in a row, and the Random is the only state kept.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nortazo.orange.R;

import java.util.Random;

public class BookTokUtils {
    /**
     * Count of selectable drawables; randomIdx draws in 1..COLOR_SIZE, so this must equal the
     * number of numbered cases in randomIcon. If it grows past 24 without new cases, the extra
     * indexes fall to the default drawable; if it shrinks, the highest cases are never picked.
     */
    private static final int COLOR_SIZE = 24;
    /**
     * One Random shared by every call; java.util.Random can be used from several threads at once.
     */
    private static final Random random = new Random();

    private static int randomIdx() {
        // nextInt(24) yields 0..23, and the +1 shifts that to 1..24 to match the case labels.
        return random.nextInt(COLOR_SIZE) + 1;
    }

    public static Drawable randomIcon(Context context) {
        int idx = randomIdx();
        // Each index maps to exactly one drawable, so every entry has a 1 in 24 chance. The null
        // theme means theme attributes inside a drawable are not resolved against any theme.
        switch (idx) {
            case 1:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar_24, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_charmander_24, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_eevee_24, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_jigglypuff_24, null);
            case 5:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_pikachu_24, null);
            case 6:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_pokeball_24, null);
            case 7:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_snorlax_24, null);
            case 8:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_venonat_24, null);
            case 9:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar3_24, null);
            case 10:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar4_24, null);
            case 11:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar5_24, null);
            case 12:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar6_24, null);
            case 13:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar7_24, null);
            case 14:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar8_24, null);
            case 15:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_bullbasaur_24, null);
            case 16:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_caterpie_24, null);
            case 17:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_game_24, null);
            case 18:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_game1_24, null);
            case 19:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_mankey_24, null);
            case 20:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_meowth_24, null);
            case 21:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_nintendo_24, null);
            case 22:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_play_24, null);
            case 23:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_psyduck_24, null);
            case 24:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_ultra_ball_24, null);
            // Not reached while randomIdx stays in 1..24; it repeats the case 5 drawable as a
            // fallback.
            default:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_pikachu_24, null);
        }
    }
}

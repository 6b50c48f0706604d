/*
 * Picks an index from weights given as percentages, using SecureRandom.
 */
package com.nortazo.orange.utils;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomUtils {
    public static final int TOTAL_PERCENT = 100;

    public static final Random random = new SecureRandom();

    /**
     * Draws 0 to 99 and walks the cumulative sums. For {20, 30, 50}, a draw of 35 passes 20 and
     * falls under 50, giving 1. If the weights total less than 100, a draw past the total returns
     * -1.
     */
    public static int randomPercentage(Integer[] percentageCfgs) {
        int currentIdx = random.nextInt(RandomUtils.TOTAL_PERCENT);
        int nextStartPos = 0;

        for (int idx = 0; idx < percentageCfgs.length; idx++) {
            nextStartPos += percentageCfgs[idx];

            if (currentIdx < nextStartPos) {
                return idx;
            }
        }

        return -1;
    }
}

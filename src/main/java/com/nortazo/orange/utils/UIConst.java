/*
 * Holds UI value types: an immutable set of three layout weights for the book detail screen's
 * info, tab view and action areas, and an enum of fixed screen height values.
 */
package com.nortazo.orange.utils;

public final class UIConst {

    /**
     * The private constructor means instances come only from from, and there are no setters, so
     * the three weights are fixed after creation.
     */
    public static class BookDetailScreenWeight {
        private float layoutInfoWeight;
        private float layoutTabviewWeight;
        private float layoutActionWeight;

        private BookDetailScreenWeight(float layoutInfoWeight, float layoutTabviewWeight, float layoutActionWeight) {
            this.layoutInfoWeight = layoutInfoWeight;
            this.layoutTabviewWeight = layoutTabviewWeight;
            this.layoutActionWeight = layoutActionWeight;
        }

        public float getLayoutInfoWeight() {
            return layoutInfoWeight;
        }

        public float getLayoutTabviewWeight() {
            return layoutTabviewWeight;
        }

        public float getLayoutActionWeight() {
            return layoutActionWeight;
        }

        public static BookDetailScreenWeight from(float layoutInfoWeight, float layoutTabviewWeight, float layoutActionWeight) {
            return new BookDetailScreenWeight(layoutInfoWeight, layoutTabviewWeight, layoutActionWeight);
        }
    }

    /**
     * Each constant carries the number in its name, read through getValue; for example H1920 gives
     * 1920.
     */
    public enum ScreenHeight {
        H1280(1280),
        H1920(1920),
        H2400(2400),
        H2560(2560),
        H2856(2856);

        private int value;

        ScreenHeight(int height) {
            this.value = height;
        }

        public int getValue() {
            return value;
        }
    }

}

package com.rennono.baby.crying.sounds;

/**
 * Styleable arrays of the app's custom views, over the declare-styleables in res/values/attrs.xml.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /**
         * Indices: 0 adjust (flags: 1 height, 2 width, 3 both), 1 heightRatio, 2 relativeTo,
         * 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

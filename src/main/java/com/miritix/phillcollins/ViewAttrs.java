package com.miritix.phillcollins;

/**
 * The styleable attribute arrays that the custom views read, as aapt generates them in R.
 */
final class ViewAttrs {

    static final class styleable {
        // adjust, heightRatio, parentViewId, widthRatio: indexes 0 to 3
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

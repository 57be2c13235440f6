/*
 * Re-exports the generated R.styleable array under a nested class, so callers read
 * ViewAttrs.styleable.AspectRatioImageView. Only the array is copied, not the per-attribute index
 * constants.
 */
package com.prirodex.walii;

/**
 * The custom view attributes, as AspectRatioImageView reads them: the styleable declared in
 * res/values/attrs.xml, whose indices aapt orders by attribute name (fitMode, heightRatio,
 * referenceView, widthRatio).
 */
public final class ViewAttrs {

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

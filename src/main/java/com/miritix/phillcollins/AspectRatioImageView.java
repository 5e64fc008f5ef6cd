package com.miritix.phillcollins;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An <code>ImageView</code> which can calculate its width or height from the
 * other to maintain the aspect ratio of the image drawn on the canvas. Note,
 * however, that the width and height can also be anything specified by the user
 * based on XML layout attributes, otherwise.
 */
public class AspectRatioImageView extends ImageView {
    
    // Flags to indicate which dimension gets checked and changed
    private final boolean widthFromHeight;
    /**
     * Both flags may be set at once, in which case onMeasure scales the image to fit inside both
     * the width and the height limits.
     */
    private final boolean heightFromWidth;

    // ID of parent view from which to calculate maximum size as a multiple of ID view's dimensions
    private final int  parentViewId;
    // Multiple of the ID view's width that limits the maximum width
    private final double widthRatio;
    // Multiple of the ID view's height that limits the maximum height
    private final double heightRatio;

    /**
     * Copy of superclass constructor uses default style as 0 for <code>defStyle</code>.
     * @param  context  the <code>Context</code> in which this view will be instantiated
     * @param  attrs  the <code>AttributeSet</code> with the XML attributes specified by the user
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // A defStyle of 0 means no default style attribute, so only the XML attributes and the
        // theme supply values.
        this(context, attrs, 0);
    }

    /**
     * Copy of superclass constructor adds initialization for the custom styleable XML
     * attributes which give additional features of this class.
     * @param  context  the <code>Context</code> in which this view will be instantiated
     * @param  attrs  the <code>AttributeSet</code> with the XML attributes specified by the user
     * @param  defStyle  the default style to use, or 0 to use defaults specified in the theme
     *   passed in <code>context</code>
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = 
            context.obtainStyledAttributes(attrs, 
                                           R.styleable.AspectRatioImageView, defStyle, 0);
        
        // adjust is a bit mask: bit 0x1 asks for the height to follow the width, bit 0x2 for
        // the width to follow the height, and 0x3 asks for both.
        heightFromWidth =
            (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1; 
        widthFromHeight =
            (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2; 
        // NO_ID means no ID view was given, which turns off the ancestor search in
        // onMeasure.
        parentViewId =
            attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);
        // A ratio of 1 is the default, and the ancestor limit is applied only when at least one
        // ratio differs from 1.
        widthRatio =
            attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio =
            attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray must be recycled, and only after every value has been read from it.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Pre-calculate padding
        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();

        // Space available for the image, possibly limited by the ID view below
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        // These may be zero, or negative when padding is larger than the spec size; the Math.abs
        // calls in the both-fit branch turn a negative scale positive.
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // With both ratios at 1 the search is skipped, even when an ID is set.
        if (parentViewId != NO_ID
            && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {

            // Walk up the parent views looking for a layout measurement parent view.
            View ancestor = getParent() instanceof View ? (View)getParent() : null;
            // The search stops at the first ancestor that has the ID. If no ancestor matches, the
            // loop ends once getParent no longer returns a View, and the limits stay as they were.
            while (ancestor != null) {

                // Stop looking when it is found.
                if (ancestor.getId() == parentViewId) {

                    // Grab the layout parameters from the parent view.
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();

                    if (params != null) {

                        double pwidth;
                        double pheight;

                        // A fixed layout size takes precedence. MATCH_PARENT and WRAP_CONTENT are
                        // not positive, so for those the ancestor's last measured size is used
                        // instead.
                        if (params.width > 0) {
                            pwidth = params.width;
                        } else {
                            pwidth = ancestor.getMeasuredWidth();
                        }
                        // Example: a 400 px parent with widthRatio 0.5 and 20 px of padding gives
                        // 400 * 0.5 - 20 = 180.
                        pwidth = pwidth * this.widthRatio - hpadding;

                        if (params.height > 0) {
                            pheight = params.height;
                        } else {
                            pheight = ancestor.getMeasuredHeight();
                        }
                        pheight = pheight * this.heightRatio - vpadding;

                        // The ancestor limit can only shrink the space from the measure spec,
                        // never grow it, and a result that is not positive is ignored.
                        if (pwidth > 0 && maxWidth > pwidth) {
                            maxWidth = pwidth;
                        }
                        if (pheight > 0 && maxHeight > pheight) {
                            maxHeight = pheight;
                        }
                    }
                    // Only the first ancestor that matches is used, even when its LayoutParams are
                    // null.
                    break;
                }

                ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            }
        }

        // Get the size of the image from e.g. resource in XML
        Drawable d = getDrawable();

        if (d != null) {

            // Do both fitting in this branch
            if (heightFromWidth && widthFromHeight) {

                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size, such as colors, report -1, and the default
                // measurement is used for them.
                if (dwidth > 0 && dheight > 0) {

                    // Example: with 300x200 of space and a 600x200 image, the scales are 0.5 and
                    // 1.0. The smaller one, 0.5, gives a 300x100 image.
                    double widthScale = Math.abs(maxWidth / dwidth);
                    double heightScale = Math.abs(maxHeight / dheight);

                    // Use the smallest fraction needed to scale both dimensions
                    // to fit in the available space
                    double scale = Math.min(widthScale, heightScale);

                    // + .5 rounds the values to the nearest integer
                    int targetWidth  = (int)(dwidth  * scale + .5) + hpadding;
                    // Padding is added back so that the EXACTLY spec covers the whole view and not
                    // just the image.
                    int targetHeight = (int)(dheight * scale + .5) + vpadding;

                    // Set the measured dimensions
                    super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth,
                                                                MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(targetHeight,
                                                                 MeasureSpec.EXACTLY));
                } else {
                    // Do not do anything different if any dimension is 0 or negative
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if(heightFromWidth) {
                // Fit this view's height to the available width

                double dwidth = d.getIntrinsicWidth();

                // This guard prevents division by a zero or negative intrinsic width. A
                // non-positive height still passes through and gives a height no larger than the
                // padding.
                if (dwidth > 0) {    

                    double dheight = d.getIntrinsicHeight();

                    // + .5 rounds the value to the nearest integer
                    int targetHeight =
                        (int)(maxWidth * dheight / dwidth + .5) + vpadding;

                    // Only the height will be modified, and the height will be
                    // set with exactly the optimal amount for scaling
                    // both dimensions by the same fraction
                    super.onMeasure(widthMeasureSpec, 
                                    MeasureSpec.makeMeasureSpec(targetHeight, 
                                                                MeasureSpec.EXACTLY));
                } else {
                    // Just use the default measurements if the image width
                    // is not a positive number
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(widthFromHeight) {
                // Fit this view's width to the available height

                double dheight = d.getIntrinsicHeight();

                // This guard prevents division by a zero or negative intrinsic height.
                if (dheight > 0) {
    
                    double dwidth = d.getIntrinsicWidth();

                    // + .5 rounds the value to the nearest integer
                    // (cast to int down-rounds the final values)
                    int targetWidth =
                        (int)(maxHeight * dwidth / dheight + .5) + hpadding;

                    // Only the width is modified in the measurements
                    // and the width will be set with exactly the optimal
                    // amount for scaling both dimensions by the same fraction
                    super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth,
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    // Just use the default measurements if the image height
                    // is not a positive number
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else { // Just do the defaults, no fitting
                // When neither flag is set, the view behaves as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else { // Just do default because there is no image.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}

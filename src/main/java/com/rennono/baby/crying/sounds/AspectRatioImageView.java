/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, depending on a bit-flag
 * attribute: the height is scaled to the available width, the width to the available height, or
 * both are scaled to fit a box. The constructor reads the flags, an optional ancestor id and two
 * ratio factors from XML once. onMeasure then takes the available content size from the incoming
 * specs and may cap it by a fraction of the named ancestor's size. It passes EXACTLY specs for the
 * computed size to ImageView's own measuring, or the incoming specs unchanged when there is no
 * drawable, no flag or a non-positive intrinsic dimension.
 */
package com.rennono.baby.crying.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the adjust attribute: derive the height from the width and the drawable's
     * proportions.
     */
    private final boolean adjustHeight;
    /**
     * Bit 2 of the adjust attribute: derive the width from the height; with both bits set the
     * drawable is fitted inside the available width and height instead.
     */
    private final boolean adjustWidth;
    private final int relativeToId;
    /**
     * Fractions of the relativeTo ancestor's width and height that cap the available size; both
     * default to 1, and when both are exactly 1 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are resolved against defStyle so a theme style can supply them; the
        // TypedArray is recycled only after all five values are copied into the final fields.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags come from the same integer: adjust=3 sets both, 1 only height, 2 only width,
        // 0 neither.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // With the default NO_ID there is no ancestor cap unless this is set.
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec modes and sizes are read here but not used.

        @SuppressWarnings("unused")
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int xPaddingTotal = getPaddingLeft() + getPaddingRight();
        int yPaddingTotal = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding, whatever the spec mode; padding
        // larger than the spec size makes w or h negative.
        double w = MeasureSpec.getSize(widthMeasureSpec) -
                xPaddingTotal;
        double h = MeasureSpec.getSize(heightMeasureSpec) -
                yPaddingTotal;
        // The ancestor cap applies only when an id is given and at least one ratio differs from 1.
        if (relativeToId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walk up the ancestors until the view with relativeToId is found
            while (parent != null && parent instanceof View) {
                View v = (View) parent;
                if (v.getId() == relativeToId) {
                    // A null layout params object ends the search with no cap.
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp == null) {
                        break;
                    }
                    double maxW = -1;
                    // A fixed positive layout width is used directly; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so they fall back to the ancestor's last measured
                    // width, which is 0 before its first measure.
                    if (lp.width > 0) {
                       maxW = lp.width;
                    } else {
                        maxW = v.getMeasuredWidth();
                    }
                    // Example: a 400px-wide ancestor with widthRatio 0.5 and 20px of horizontal
                    // padding gives maxW = 400*0.5-20 = 180.
                    maxW = (maxW * widthRatio) - xPaddingTotal;
                    double maxH = -1;

                    if (lp.height > 0) {
                        maxH = (lp.height * heightRatio) - yPaddingTotal;
                    } else {
                        maxH = (v.getMeasuredHeight() * heightRatio) - yPaddingTotal;
                    }
                    // The cap only shrinks: a non-positive max (such as an unmeasured ancestor) or
                    // an already smaller w leaves w as it is.
                    if (maxW > 0 && w > maxW) {
                        w = maxW;
                    }
                    if (maxH > 0 && h > maxH) {
                        h = maxH;
                    }
                    // Only the first matching ancestor is used; if none matches, the loop ends at
                    // the root and w and h keep their spec values.
                    break;
                } else {
                    parent = v.getParent();
                }
            }
        }
        // Without a drawable there are no proportions to keep, so the incoming specs are used as
        // they are.
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustHeight && adjustWidth) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // The smaller factor keeps the whole drawable inside the box: a 200x100
                    // drawable in a 300x300 box gives min(1.5, 3.0) = 1.5, so 300x150 before
                    // padding; abs keeps the factor non-negative when w or h is negative.
                    double scaleFactor = Math.min(Math.abs(w / dWidth), Math.abs(h / dHeight));
                    dWidth *= scaleFactor;
                    dHeight *= scaleFactor;
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values, and padding is added back because the specs describe the whole view.
                    int measuredWidth = (int) (dWidth + 0.5d);
                    measuredWidth += xPaddingTotal;
                    int measuredHeight = (int) (dHeight + 0.5d);
                    measuredHeight += yPaddingTotal;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    double dHeight = d.getIntrinsicHeight();
                    // Height follows width: a 200x100 drawable with w = 300 gives dHeight =
                    // 300*100/200 = 150; the width spec passes through unchanged.
                    dHeight = w * dHeight / dWidth;
                    int measuredHeight = (int) (dHeight + 0.5d);
                    measuredHeight += yPaddingTotal;
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    double dWidth = d.getIntrinsicWidth();
                    // Width follows height by the same proportion, e.g. a 200x100 drawable with h
                    // = 150 gives 300; the height spec passes through unchanged.
                    dWidth = h * dWidth / dHeight;
                    int measuredWidth = (int) (dWidth + 0.5d);
                    measuredWidth += xPaddingTotal;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}

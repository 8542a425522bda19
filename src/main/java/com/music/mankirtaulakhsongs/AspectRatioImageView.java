package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    // Derive the height from the available width
    private final boolean adjustHeight;
    // Derive the width from the available height
    private final boolean adjustWidth;
    private final int boundingParentId;
    private final double parentWidthRatio;
    private final double parentHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Attribute 0 is a bit set: 1 adjusts height, 2 adjusts width, 3 adjusts both.
        this.adjustHeight = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        this.adjustWidth = (obtainStyledAttributes.getInt(0, 0) & 2) == 2;
        // -1 means no bounding ancestor.
        this.boundingParentId = obtainStyledAttributes.getResourceId(2, -1);
        this.parentWidthRatio = obtainStyledAttributes.getFloat(3, 1.0f);
        this.parentHeightRatio = obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int i, int i2) {
        double d2;
        double d3;
        double d4;
        int id;
        MeasureSpec.getMode(i);
        MeasureSpec.getMode(i2);
        MeasureSpec.getSize(i);
        MeasureSpec.getSize(i2);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        // Sizes here exclude padding, which is added back to each spec built below.
        double size = (double) (MeasureSpec.getSize(i) - paddingLeft);
        double size2 = (double) (MeasureSpec.getSize(i2) - paddingTop);
        // Limit the available size to a fraction of the configured ancestor's size
        if (!(this.boundingParentId == -1 || (this.parentWidthRatio == 1.0d && this.parentHeightRatio == 1.0d))) {
            ViewParent parent = this.getParent();
            while (true) {
                if (!(parent instanceof View)) {
                    break;
                }
                View view = (View) parent;

                id = view.getId();
                if (id == boundingParentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width takes precedence over the measured width. With
                        // width 400, ratio 0.5 and padding 20, the content cap is 180.
                        d3 = (double) (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth());
                        d4 = (double) paddingLeft;
                        d3 = (d3 * this.parentWidthRatio) - d4;
                        if (layoutParams.height > 0) {
                            d2 = (double) layoutParams.height;
                            d4 = (double) paddingTop;
                            d2 = (d2 * this.parentHeightRatio) - d4;
                        } else {
                            d2 = (double) view.getMeasuredHeight();
                            d4 = (double) paddingTop;
                            d2 = (d2 * this.parentHeightRatio) - d4;
                        }
                        // Non-positive limits are ignored, and a limit can only shrink the size.
                        if (d3 > 0.0d && size > d3) {
                            size = d3;
                        }
                        if (d2 > 0.0d && size2 > d2) {
                            size2 = d2;
                        }
                    }
                    break;
                } else {
                    parent = view.getParent();
                }
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable == null) {
            super.onMeasure(i, i2);
        } else if (this.adjustHeight && this.adjustWidth) {
            // Both sides adjust, so the smaller scale keeps the whole drawable inside. With
            // 300x200 available and a 100x100 drawable, the scale is 2 and the result is 200x200
            // plus padding.
            double intrinsicWidth = (double) drawable.getIntrinsicWidth();
            d4 = (double) drawable.getIntrinsicHeight();
            // A drawable with no intrinsic size falls back to normal measuring.
            if (intrinsicWidth <= 0.0d || d4 <= 0.0d) {
                super.onMeasure(i, i2);
            } else {
                d3 = size / intrinsicWidth;
                d2 = Math.abs(d3);
                d3 = size2 / d4;
                size = Math.min(d2, Math.abs(d3));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                i = MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * size) + 0.5d)) + paddingLeft, 1073741824);
                id = MeasureSpec.makeMeasureSpec(((int) ((d4 * size) + 0.5d)) + paddingTop, 1073741824);
                super.onMeasure(i, id);
            }
        } else if (this.adjustHeight) {
            d3 = (double) drawable.getIntrinsicWidth();
            if (d3 > 0.0d) {
                size2 = (double) drawable.getIntrinsicHeight();
                // Height follows width: a 200x100 drawable at width 300 gives 150.5, which becomes
                // 150.
                size2 = ((size2 * size) / d3) + 0.5d;
                id = MeasureSpec.makeMeasureSpec(((int) size2) + paddingTop, 1073741824);
                super.onMeasure(i, id);
            } else {
                super.onMeasure(i, i2);
            }
        } else if (this.adjustWidth) {
            d2 = (double) drawable.getIntrinsicHeight();
            if (d2 > 0.0d) {
                d3 = (double) drawable.getIntrinsicWidth();
                // Width follows height: a 200x100 drawable at height 50 gives 100.5, which becomes
                // 100.
                size = ((size2 * d3) / d2) + 0.5d;
                i = MeasureSpec.makeMeasureSpec(((int) size) + paddingLeft, 1073741824);
                super.onMeasure(i, i2);
            } else {
                super.onMeasure(i, i2);
            }
        } else {
            super.onMeasure(i, i2);
        }
    }
}

/*
 * ImageView that sizes itself to its drawable's aspect ratio within the space it is offered.
 * Styled attributes choose which dimensions to derive and can name an ancestor whose size, scaled
 * by widthRatio and heightRatio, caps the available width and height. onMeasure computes the space
 * inside padding and applies that ancestor cap. It then replaces one or both measure specs with
 * EXACTLY sizes derived from the drawable's intrinsic dimensions before delegating to ImageView.
 * With no drawable, no adjust flags, or a non-positive intrinsic size where one is needed,
 * measuring falls through to ImageView unchanged.
 */
package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    // Derive the height from the available width
    private final boolean adjustHeight;
    // Derive the width from the available height
    private final boolean adjustWidth;
    /**
     * View id of the ancestor that caps the size; View.NO_ID turns the cap off.
     */
    private final int boundingParentId;
    /**
     * Fraction of the ancestor's width that may be used; together with a height ratio of 1.0, a
     * value of 1.0 also turns the cap off.
     */
    private final double parentWidthRatio;
    private final double parentHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The adjust attribute is a bit set: 1 adjusts height, 2 adjusts width, 3 adjusts both.
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no bounding ancestor.
        this.boundingParentId = a.getResourceId(R.styleable.AspectRatioImageView_limitingParent, View.NO_ID);
        this.parentWidthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.parentHeightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Works in content space, without padding; padding is added back when the final specs are
        // built.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size to a fraction of the configured ancestor's size
        if (!(this.boundingParentId == View.NO_ID || (this.parentWidthRatio == 1.0d && this.parentHeightRatio == 1.0d))) {
            ViewParent parent = this.getParent();
            while (true) {
                // Walks up until it finds the matching view or reaches a non-View parent such as
                // the view root; if no view matches, no cap is applied.
                if (!(parent instanceof View)) {
                    break;
                }
                View view = (View) parent;

                if (view.getId() == boundingParentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // Uses the ancestor's explicit layout size and falls back to its measured
                        // size for MATCH_PARENT or WRAP_CONTENT, which are negative constants.
                        // Example: width 400, ratio 0.5 and padding 20 give maxWidth 180.
                        double maxWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        maxWidth = (maxWidth * this.parentWidthRatio) - horizontalPadding;
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height;
                            maxHeight = (maxHeight * this.parentHeightRatio) - verticalPadding;
                        } else {
                            maxHeight = view.getMeasuredHeight();
                            maxHeight = (maxHeight * this.parentHeightRatio) - verticalPadding;
                        }
                        // A non-positive limit, such as from an ancestor not yet measured, is
                        // ignored, and the cap can only shrink the size.
                        if (maxWidth > 0.0d && width > maxWidth) {
                            width = maxWidth;
                        }
                        if (maxHeight > 0.0d && height > maxHeight) {
                            height = maxHeight;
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
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.adjustHeight && this.adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Fits the drawable inside both limits by taking the smaller scale, with +0.5
                // rounding to nearest. Example: 300×200 of space and a 100×100 drawable give
                // scales 3 and 2, so the result is 200×200 plus padding.
                double widthScale = width / intrinsicWidth;
                double heightScale = height / intrinsicHeight;
                double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0d) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Height follows the width at the drawable's ratio, and the width spec is left as
                // given. Example: width 300 and a 150×100 drawable give height 200.
                height = ((intrinsicHeight * width) / intrinsicWidth) + 0.5d;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int) height) + verticalPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (this.adjustWidth) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0d) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // The mirror case, deriving width from height. Example: height 200 and a 150×100
                // drawable give width 300.
                width = ((height * intrinsicWidth) / intrinsicHeight) + 0.5d;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int) width) + horizontalPadding, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * A vertical or horizontal layout panel that reads an optional panelDuration value from its XML
 * attributes, loads the fade animation resource, and holds a listener that hides the panel once an
 * animation finishes. Its nested SavedState carries one visibility int through a Parcel, written
 * after and read after the base view state.
 */
package com.music.mankirtaulakhsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If panelDuration is not set, duration stays 300.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // The TypedArray must be recycled once its values are read so the framework can reuse it.
        a.recycle();
        // Field initializers run before the constructor body, so the null initializer on
        // fadeAnimation below does not overwrite this assignment.
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel stops taking layout space once the
            // animation ends.
            SlidingPanel.this.setVisibility(GONE);
        }
    };

    //region "SavedState"

    /**
     * Saved visibility state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Called by CREATOR.
         */
        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the order writeToParcel writes them: base state first, then
            // visibility.
            this.visibility = in.readInt();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Required field that makes Parcelables from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    //endregion
}

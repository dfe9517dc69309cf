/*
 * A LinearLayout that takes an animation duration from its XML attributes and loads a fade
 * animation when it is built. A listener hides the view once an animation ends. A nested saved
 * state carries one int through a Parcel.
 */
package com.norridex.media.gus.azmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private boolean expanded = false;
    private Animation fadeAnimation = null;
    private int duration = 300;

    /**
     * Hides the panel once the animation has finished.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        public final void onAnimationRepeat(Animation animation) {
            // no op, we don't care about this event
        }

        public final void onAnimationStart(Animation animation) {
            // no op, we don't care about this event
        }

        public final void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so its siblings take up the space.
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The fallback of 300 matches the field's initial value, so the duration is 300 whether or
        // not the attribute is set.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // All attribute reads must happen before this, since a recycled TypedArray must not be
        // read.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                // Parcelable requires this to rebuild an instance from a parcel written by
                // writeToParcel.
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: superclass data first, then the int.
            // Swapping the order would read the wrong bytes.
            this.savedValue = in.readInt();
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }
    }
}

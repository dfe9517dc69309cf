/*
 * An ImageView that colours its drawable with a filter picked from a ColorStateList for the view's
 * current drawable state. The list comes from the tint attribute at construction or from setTint.
 * drawableStateChanged picks the colour again on each state change, so states such as pressed or
 * selected can recolour the image. A state the list does not match falls back to transparent.
 */
package com.norridex.media.gus.azmi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colour with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Updates the tint
     */
    private void updateTint() {
        // With no list, any filter already set is left in place. setTint instead clears it.
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    /**
     * Reload attributes
     *
     * @param context The context
     * @param attrs The attributes
     * @param defStyleAttr The default style attribute
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // With no context, no attributes are read and tintList stays null.
            if (context == null) {
                return;
            }

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            try {
                int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference gives a non-zero id and is resolved through
                // AppCompatResources. Otherwise the attribute is read directly, which covers a
                // literal colour or no value at all.
                if (resId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resId);
                }
                else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
            }
            finally {
                // The finally block recycles the array even when the lookup throws.
                a.recycle();
            }
            // Needed because any drawableStateChanged call made by the superclass constructor ran
            // while tintList was still null.
            updateTint();
        }
        catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Sets the tint and tint mode
     *
     * @param tintList The tint list
     * @param tintMode The tint mode
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null) {
            // A null list clears the filter entirely rather than keeping the old tint.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    /**
     * Updates the colour filter when the state changes
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same colour for every state, so reapplying it
        // would change nothing.
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}

/*
 * An ImageView that tints its drawable with a color filter taken from a color state list. The list
 * comes from the imageTint attribute or from setImageTint. The color for the current drawable
 * state is applied in the tint mode, which defaults to SRC_IN. It is applied again on each state
 * change when the list is stateful.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if(tintList != null)
        {
            // Picks the color for the current drawable state, falling back to 0 when no state in
            // the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // nothing to read without a context
        if(context == null) return;

        try
        {
            // load attributes
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // obtain resource id
            int resId = a.getResourceId(R.styleable.TintableImageView_imageTint, 0);

            // may raise Resources.NotFoundException in some cases
            if(resId != 0)
            {
                // save color list
                tintList = AppCompatResources.getColorStateList(context, resId);
            }
            else
            {
                // try to obtain color list directly
                tintList = a.getColorStateList(R.styleable.TintableImageView_imageTint);
            }

            // recycle attributes
            a.recycle();

            // apply tint at the end
            applyTint();
        }
        catch(Resources.NotFoundException ex)
        {
            // missing resources are ignored
        }
    }

    public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode)
    {
        // save values
        tintList = tint;
        this.tintMode = tintMode;

        // apply tint
        if(tint != null)
        {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            // Redraws with the new filter. A null tint clears any filter instead.
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {

        // handle normal stuff
        super.drawableStateChanged();

        // check tint color
        if(tintList != null && tintList.isStateful()) applyTint();
    }
}

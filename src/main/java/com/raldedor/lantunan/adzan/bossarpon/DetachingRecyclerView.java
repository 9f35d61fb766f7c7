package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
* Overrides RecyclerView to remove any adapter when view is detached
*/
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	/**
	 * Overrides method to swap out the adapter when the view is detached
	 */
    protected void onDetachedFromWindow() {
        // The base class runs its detach handling before the adapter is removed.
        super.onDetachedFromWindow();

        // Dropping the adapter on detach unregisters this view from it, so an adapter that
        // outlives the view does not keep it referenced; true also removes and recycles the
        // current item views.
        swapAdapter(null, true);
    }
}

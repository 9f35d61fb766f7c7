/*
 * A LinearLayout that, when built, reads a duration attribute with a 300 ms default and loads the
 * fade animation. It also holds a listener that sets the panel to GONE when an animation ends, and
 * a SavedState that carries one int through the view's saved state.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout 
{
	/**
	 * Its parcel constructor reads the superclass state and then the int in the same order
	 * writeToParcel writes them, so the two must change together.
	 */
	static class SavedState extends BaseSavedState 
	{
		int savedValue;
		
		private SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>()
		{

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
			
		};
	}
	
	private int duration = 300;
	private boolean hidden = false;
	
	// animations
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// load attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 ms is used when the duration is absent.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // Recycling returns the TypedArray to its pool, so every attribute has to be read before
        // this line.
        a.recycle();
        
        // create animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() 
	{
		public void onAnimationEnd(Animation animation) {
			// GONE takes the panel out of layout as well as out of sight once the animation
			// finishes.
			setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
		
	};
	
}

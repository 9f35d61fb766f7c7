/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio. XML attributes, read
 * once in the constructor into final fields, choose which side drives the other and can limit the
 * space to a fraction of a named ancestor's size. onMeasure takes the spec sizes minus padding and
 * applies the ancestor limit. It then either fits the drawable inside both sides, derives one side
 * from the other, or measures as a plain ImageView.
 */
package com.raldedor.lantunan.adzan.bossarpon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatioSource is a flag set: 1 = derive height from width, 2 = derive width from height
		useWidthRatio  = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioSource, 0) & 1) == 1);
		// Both bits may be set (value 3), which selects the mode that fits the drawable inside
		// both available sides.
		useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioSource, 0) & 2) == 2);
		// NO_ID means no ancestor was given, and the cap below is skipped.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1.0, and when both stay 1.0 the ancestor limit is skipped even if
		// parentViewId is set.
		widthRatio     = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio    = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// Spec sizes are used whatever the spec mode, so an UNSPECIFIED spec, whose size is often
		// 0, gives little or negative space here.
		double horizontalSpace = wSize - hPadding;
		double verticalSpace   = hSize - vPadding;
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || (heightRatio != 1.0))) {
			// limit the available space to a fraction of the size of the given ancestor view
			ViewParent p = getParent();
			View pv = null;
			// The loop walks up the parents until the id matches. It stops at a parent that is not
			// a view, such as the window's root, or at null.
			while ((pv = (p instanceof View) ? (View) p : null) != null) {
				if (pv.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = pv.getLayoutParams();
					if (lp != null) {
						// A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used, which is 0
						// before its first measure. Example: width 1000, widthRatio 0.5, hPadding
						// 20 gives maxW 480.
						final double parentWidth = (lp.width > 0) ? (lp.width) : (pv.getMeasuredWidth());
						double maxW = (parentWidth * widthRatio) - hPadding;
						final double maxH;
						if (lp.height > 0) {
							maxH = (lp.height * heightRatio) - vPadding;
						} else {
							final double parentHeight = (pv.getMeasuredHeight());
							maxH = (parentHeight * heightRatio) - vPadding;
						}
						// The limit only shrinks the space, and a non-positive limit (such as an
						// unmeasured ancestor) is ignored.
						if (maxW > 0 && (horizontalSpace > maxW)) {
							horizontalSpace = maxW;
						}
						if (maxH > 0 && (verticalSpace > maxH)) {
							verticalSpace = maxH;
						}
					}
					// The search ends at the first ancestor with the id, even when it has no
					// layout params.
					break;
				} else {
					p = pv.getParent();
				}
			}
		}
		final Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (useWidthRatio && useHeightRatio) {
			final double w = d.getIntrinsicWidth();
			final double h = d.getIntrinsicHeight();
			if (w > 0 && (h > 0)) {
				// The smaller scale keeps the drawable inside both sides. Example: space 400x300,
				// drawable 200x100 gives scales 2 and 3, so 2 is used and the view measures
				// 400x200 plus padding.
				final double ratio = Math.min(Math.abs(horizontalSpace / w), Math.abs(verticalSpace / h));
				// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
				final int minHeight = (int)(0.5 + (h * ratio)) + vPadding;
				final int minWidth = (int)(0.5 + (w * ratio)) + hPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (useWidthRatio) {
			final double w = d.getIntrinsicWidth();
			if (w > 0) {
				final double h = d.getIntrinsicHeight();
				// Example: horizontalSpace 300 with a 200x100 drawable gives height 150 plus
				// vPadding; the width spec is passed on unchanged.
				final int minHeight = (int)(0.5 + (horizontalSpace * h / w)) + vPadding;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (useHeightRatio) {
			final double h = d.getIntrinsicHeight();
			if (h > 0) {
				final double w = d.getIntrinsicWidth();
				// This mirrors the width case: a 200x100 drawable in verticalSpace 50 gives width
				// 100 plus hPadding.
				final int minWidth = (int)(0.5 + (verticalSpace * w / h)) + hPadding;
				super.onMeasure(MeasureSpec.makeMeasureSpec(minWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

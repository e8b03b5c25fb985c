/*
 * Sizes an ImageView so its drawable keeps its proportions, with a fit flag from XML choosing
 * whether the width, the height or both drive the size. onMeasure takes the space offered by the
 * measure specs minus padding, may cap it by a scaled size of a chosen ancestor view, then derives
 * the other dimension from the drawable's intrinsic size and passes exact specs to
 * ImageView.onMeasure. Without a drawable, a usable intrinsic size or a fit flag, measuring is
 * left to ImageView with the original specs.
 */
package com.selvario.kou.exo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int referenceViewId;
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read once into final fields, so they cannot change for the life of the
		// view, and the TypedArray is recycled as soon as they are copied.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit attribute is a bit set: 1 fits the width, 2 the height, 3 both, and the default
		// 0 turns scaling off.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// A reference id of -1 means no reference view, and both ratios default to 1; when both
		// ratios are 1 the reference view is ignored in onMeasure.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);

		double scaledWidth;
		double scaledHeight;

		final int horizPadding = getPaddingLeft() + getPaddingRight();
		final int vertPadding = getPaddingTop() + getPaddingBottom();

		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

		// The walk stops at the first ancestor whose id matches, even if it has no layout params.
		// For example, a reference 400 wide with widthRatio 0.5 and padding 20 gives
		// 400*0.5-20=180, so a width spec of 320 (300 available) is capped to 180, while a
		// reference result of zero or less never caps.
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Cap the available size by the scaled size of the reference ancestor
			ViewParent parent = getParent();
			View root = parent instanceof View ? (View) parent : null;
			while (root != null) {
				if (root.getId() == referenceViewId) {
					ViewGroup.LayoutParams rootParams = root.getLayoutParams();
					if (rootParams != null) {
						final double referenceWidth;
						final double referenceHeight;
						// A positive fixed layout size is used first; otherwise the ancestor's
						// measured size is used, which in this pass still holds its previous
						// result and is 0 before its first measure, giving a value of zero or less
						// that never caps.
						referenceWidth = (rootParams.width > 0 ? rootParams.width : root.getMeasuredWidth()) * widthRatio - horizPadding;
						if (rootParams.height > 0) {
							referenceHeight = rootParams.height * heightRatio - vertPadding;
						} else {
							referenceHeight = root.getMeasuredHeight() * heightRatio - vertPadding;
						}
						if (referenceWidth > 0 && availableWidth > referenceWidth) {
							availableWidth = referenceWidth;
						}
						if (referenceHeight > 0 && availableHeight > referenceHeight) {
							availableHeight = referenceHeight;
						}
					}
					break;
				}
				ViewParent next = root.getParent();
				root = next instanceof View ? (View) next : null;
			}
		}

		Drawable drawable = getDrawable();

		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}


		if (fitWidth && fitHeight) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// With both fitted, the smaller scale keeps the whole drawable inside both limits: a
			// 200x100 drawable in 300x300 gives min(1.5, 3)=1.5, so 300x150 plus padding, and
			// adding 0.5 before the int cast rounds to the nearest pixel.
			double scaleFactor = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
			scaledWidth = (int) (intrinsicWidth * scaleFactor + 0.5) + horizPadding;
			scaledHeight = (int) (intrinsicHeight * scaleFactor + 0.5) + vertPadding;
		} else if (fitWidth) {
			double intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			double intrinsicHeight = drawable.getIntrinsicHeight();
			// The height follows the available width at the drawable's ratio: 300 available for a
			// 200x100 drawable gives 150 plus vertical padding.
			scaledHeight = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + vertPadding;
			// The derived height is forced while the width spec is passed through.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) scaledHeight, MeasureSpec.EXACTLY));
			return;
		} else if (fitHeight) {
			double intrinsicHeight = drawable.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			double intrinsicWidth = drawable.getIntrinsicWidth();
			scaledWidth = (int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5) + horizPadding;

			// The width follows the available height at the drawable's ratio: 150 available for a
			// 200x100 drawable gives 300 plus horizontal padding, forced exact while the height
			// spec passes through.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int) scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			return;
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Only the branch that fits both dimensions reaches this call; every other branch returns
		// earlier.
		super.onMeasure(MeasureSpec.makeMeasureSpec((int) scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) scaledHeight, MeasureSpec.EXACTLY));
	}
}

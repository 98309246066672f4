/*
 * Image view that sizes itself to keep its drawable's aspect ratio within the space it is given.
 * The constructor reads from XML attributes which sides to constrain, an optional ancestor id, and
 * width and height ratios. onMeasure turns the measure specs into maximum content sizes and may
 * shrink them to a fraction of that ancestor's size. It then scales the drawable's intrinsic size
 * to fit and hands exact specs to ImageView's own measuring.
 */
package com.miritix.boyz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray	a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The constrain attribute is a bit set: 1 constrains the width, 2 the height, and 3 both.
		this.constrainWidth = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		this.constrainHeight = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		// View.NO_ID means no ancestor is named, and the ancestor search below is skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1, and onMeasure skips the ancestor limit when both are still 1.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray is handed back only after every attribute has been read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int	widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int	heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int	widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int	heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// Padding is taken off the spec size to get the content limit, and added back when an
		// exact spec is built.
		final int	widthAdjustment = getPaddingLeft() + getPaddingRight();
		final int	heightAdjustment = getPaddingTop() + getPaddingBottom();
		// An unspecified spec sets no limit on that side.
		double	widthMax = (widthSpecMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSpecSize - widthAdjustment;
		double	heightMax = (heightSpecMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSpecSize - heightAdjustment;
		// if a parent view has been specified and a ratio other than 1.0 is set, further restrict
		// the maximum size
		if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			View	parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					final ViewGroup.LayoutParams	parentLayout = parent.getLayoutParams();
					if (parentLayout != null) {
						// A fixed layout size wins. For match_parent, wrap_content or 0, the
						// ancestor's last measured size is used. For example, an ancestor 400 px
						// wide with ratio 0.5 and 20 px of padding gives 400 × 0.5 − 20 = 180 px.
						double	parentWidth = (parentLayout.width > 0) ? parentLayout.width : parent.getMeasuredWidth();
						parentWidth *= this.widthRatio;
						parentWidth -= widthAdjustment;
						final double	parentHeight = ((parentLayout.height > 0) ? parentLayout.height : parent.getMeasuredHeight()) *
								this.heightRatio - heightAdjustment;
						// The ancestor limit can only tighten the spec limit. A non-positive
						// result, such as from an unmeasured ancestor, is ignored.
						if ((parentWidth > 0) && (widthMax > parentWidth))
							widthMax = parentWidth;
						if ((parentHeight > 0) && (heightMax > parentHeight))
							heightMax = parentHeight;
					}
					// Only the nearest ancestor with the id counts; farther ones are never
					// checked.
					break;
				}
				// The root's parent is not a View, and there the search ends.
				parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
			}
		}
		final Drawable	drawable = this.getDrawable();
		// Without a drawable there is no ratio to keep, so plain ImageView measuring applies.
		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else if (this.constrainWidth && this.constrainHeight) {
			double	w = (double)drawable.getIntrinsicWidth();
			double	h = (double)drawable.getIntrinsicHeight();
			// Drawables with no intrinsic size report 0 or -1, so default measuring is used and
			// division by zero is avoided. So it is when neither side has a limit.
			if ((w <= 0) || (h <= 0) || (Double.isInfinite(widthMax) && Double.isInfinite(heightMax))) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The smaller factor keeps both sides within their limits. For example, a 200×100
			// drawable with limits 300×300 gets min(1.5, 3) = 1.5, giving 300×150. With an
			// unlimited width and a 300 px height it gets min(∞, 3) = 3, giving 600×300.
			final double scale = Math.min(Math.abs(widthMax / w), Math.abs(heightMax / h));
			w *= scale;
			h *= scale;
			// Adding 0.5 before the cast rounds to the nearest pixel, and padding is added back so
			// the spec covers the whole view.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + widthAdjustment, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(h + 0.5) + heightAdjustment, MeasureSpec.EXACTLY));
		} else if (this.constrainWidth) {
			final double	w = (double)drawable.getIntrinsicWidth();
			if ((w <= 0) || Double.isInfinite(widthMax))
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				// The width spec passes through unchanged and the height follows the full width
				// limit. For example, a 200×100 drawable in a 300 px content width gets 300 × 100
				// / 200 = 150 px of height.
				final double	h = widthMax * (double)drawable.getIntrinsicHeight() / w;
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(h + 0.5) + heightAdjustment, MeasureSpec.EXACTLY));
			}
		} else if (this.constrainHeight) {
			final double	h = (double)drawable.getIntrinsicHeight();
			if ((h <= 0) || Double.isInfinite(heightMax))
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				// Mirror of the width case: the height spec passes through and the width is
				// derived from the full height limit.
				final double	w = heightMax * (double)drawable.getIntrinsicWidth() / h;
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + widthAdjustment, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			}
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

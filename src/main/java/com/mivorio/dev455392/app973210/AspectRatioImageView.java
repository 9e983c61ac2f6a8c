/*
 * An ImageView whose measuring forces one or both sides to follow the drawable's intrinsic aspect
 * ratio. The constructor reads the adjust flags, an optional anchor ancestor id and two ratios
 * from XML attributes. onMeasure first caps the available content size at a fraction of the anchor
 * ancestor's size. It then turns the drawable's proportions into EXACTLY measure specs and passes
 * them to ImageView's own measuring.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that maintains the original aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0 of adjustFlags turns on width adjustment and bit 1 turns on height adjustment, so a
	 * value of 3 turns on both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor view whose size can cap this view's space; -1 means no anchor.
	 */
	private final int anchorId;
	/**
	 * Fractions of the anchor's width and height. The anchor is consulted only when at least one
	 * of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a =
				context.obtainStyledAttributes(attrs,
						R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The same attribute is read twice and masked with a different bit each time. The default
		// of 0 leaves both adjustments off, so onMeasure falls back to plain ImageView measuring.
		this.adjustWidth =
				(a.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 1) == 1;
		this.adjustHeight =
				(a.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 2) == 2;
		this.anchorId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
		this.widthRatio =
				a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
						1.0f);
		this.heightRatio =
				a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
						1.0f);
		
		// Every value is read before recycle, because a TypedArray must not be used after it is
		// recycled.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final int padding = getPaddingLeft() + getPaddingRight();
		final int vpadding = getPaddingTop() + getPaddingBottom();
		// These are content sizes: the spec size minus horizontal or vertical padding.
		double maxWidth = sizeWidth - padding;
		double maxHeight = sizeHeight - vpadding;
		final boolean modifyForAnchor = anchorId != -1 &&
				(widthRatio != 1.0 || heightRatio != 1.0);
		
		if (modifyForAnchor) {
			// Walks up the ancestors and stops at the first one whose id matches anchorId, or at the
			// window's root, whose parent is not a View.
			ViewParent v = getParent();
			while (v instanceof View) {
				View rv = (View)v;
				if (rv.getId() == anchorId) {
					ViewGroup.LayoutParams params = rv.getLayoutParams();
					if (params != null) {
						// A positive layout width is used as given; MATCH_PARENT, WRAP_CONTENT or
						// 0 fall back to the anchor's measured width. Example: layout width 400,
						// widthRatio 0.5, padding 20 gives 400 * 0.5 - 20 = 180, so a maxWidth of
						// 300 becomes 180.
						final double anchorWidth =
								(params.width > 0 ? params.width : rv
										.getMeasuredWidth())
										* widthRatio - padding;
						final double anchorHeight =
								(params.height > 0 ? params.height : rv
										.getMeasuredHeight())
										* heightRatio - vpadding;
						// the anchor only ever shrinks the available space
						if (anchorWidth > 0.0 && maxWidth > anchorWidth) {
							maxWidth = anchorWidth;
						}
						if (anchorHeight > 0.0 && maxHeight > anchorHeight) {
							maxHeight = anchorHeight;
						}
					}
					break;
				}
				v = v.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				final double dWidth = drawable.getIntrinsicWidth();
				final double dHeight = drawable.getIntrinsicHeight();
				
				// A drawable with no intrinsic size reports zero or a negative value, which would
				// make the scale meaningless, so default measuring is used instead.
				if (dWidth <= 0 || dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// The smaller ratio lets the drawable fit both limits. Example: a 200x100 drawable
				// in 300x300 gives min(1.5, 3) = 1.5, which measures 300x150 plus padding; the +
				// 0.5 rounds to the nearest pixel.
				final double scale =
						Math.min(Math.abs(maxWidth / dWidth),
								Math.abs(maxHeight / dHeight));
				
				// both -> pick the smallest scaling factor
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(dWidth * scale + 0.5)
								+ padding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int)(dHeight * scale + 0.5) + vpadding,
								MeasureSpec.EXACTLY));
			} else if (adjustWidth) {
				final double dHeight = drawable.getIntrinsicHeight();
				final double dWidth = drawable.getIntrinsicWidth();
				
				if (dWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// only height changes
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(maxWidth * dHeight
								/ dWidth + 0.5) + vpadding, MeasureSpec.EXACTLY));
			} else if (adjustHeight) {
				final double dWidth = drawable.getIntrinsicWidth();
				final double dHeight = drawable.getIntrinsicHeight();
				
				if (dHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				// only width changes
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxHeight
						* dWidth / dHeight + 0.5) + padding,
						MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

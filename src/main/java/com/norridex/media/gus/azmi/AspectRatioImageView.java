/*
 * An ImageView that sizes itself to its drawable's aspect ratio. The constructor reads the match
 * flags, an optional ancestor id and two ratios once. onMeasure removes the padding from the
 * offered size and can cap it by a fraction of that ancestor's size. It then scales the drawable's
 * intrinsic size to fill the result. If no flag is set, there is no drawable or the intrinsic size
 * is not positive, normal ImageView measuring is used.
 */
package com.norridex.media.gus.azmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {


	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;

	private final double ratioWidth;
	private final double ratioHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);
		// Attribute 0 holds the match flags: bit 1 for width, bit 2 for height.
		matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
		matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
		// -1 means no ancestor, which turns the cap off.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
		// Both ratios default to 1, and the cap applies only when at least one of them differs
		// from 1.
		ratioWidth = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		ratioHeight = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Indicates whether there is restriction on how the width size ought be enforced.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Indicates whether there is restriction on how the height size ought be enforced.
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Integer storage of the requested widthMeasureSpec.
		final int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Integer storage of the requested heightMeasureSpec.
		final int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Clear padding from width and height measurements.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		if(parentId != -1 && (ratioWidth != 1 | ratioHeight != 1)) {
			ViewParent p = getParent();
			View v;
			// Walks up the parents and stops at the first one whose id matches.
			while(p != null) {
				v = (View)p;
				if(v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if(lp != null) {
						double wmax, hmax;
						// A positive lp.width is a fixed size; MATCH_PARENT or WRAP_CONTENT fall
						// back to the ancestor's last measured width. Example: lp.width 400,
						// ratioWidth 0.5, padding 20 gives wmax = 180.
						if(lp.width > 0) {
							wmax = lp.width * ratioWidth - paddingWidth;
						} else {
							wmax = v.getMeasuredWidth() * ratioWidth - paddingWidth;
						}
						if(lp.height > 0) {
							hmax = lp.height * ratioHeight - paddingHeight;
						} else {
							hmax = v.getMeasuredHeight() * ratioHeight - paddingHeight;
						}
						// The caps only shrink the size and are ignored when not positive.
						height = hmax > 0 && height > hmax ? hmax : height;
						width = wmax > 0 && width > wmax ? wmax : width;
					}
					break;
				}
				p = p.getParent();
			}
		}
		final Drawable d = getDrawable();
		double ratio;
		if(d != null) {
			// Both flags set: the drawable is scaled to fit inside the box. Example: a 300x300 box
			// and a 100x50 drawable give widthR 3 and heightR 6, so ratio 3 and a size of 300x150.
			if(matchWidth && matchHeight) {
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();

				if(dwidth > 0 && dheight > 0) {
					double heightR = Math.abs(height / dheight);
					double widthR = Math.abs(width / dwidth);
					ratio = Math.min(widthR, heightR);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					dwidth = ratio * dwidth + 0.5;
					dheight = ratio * dheight + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)dwidth + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)dheight + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(matchWidth) {
				double dwidth = d.getIntrinsicWidth();
				if(dwidth > 0) {
					// dwidth now holds the height for the available width. Example: width 200 and
					// a 100x50 drawable give 100. The caller's width spec is passed on unchanged.
					dwidth = d.getIntrinsicHeight() * width / dwidth + 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)dwidth + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(matchHeight) {
				double dheight = d.getIntrinsicHeight();
				if(dheight > 0) {
					// dheight now holds the width for the available height, and the caller's
					// height spec is kept.
					dheight = d.getIntrinsicWidth() * height / dheight + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)dheight + paddingWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

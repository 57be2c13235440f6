/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads a fit mode, width and height ratios and an optional ancestor id once from XML
 * attributes. onMeasure then takes the room the parent offers minus padding, may cap it at a
 * fraction of that ancestor's size, and hands EXACTLY specs for the fitted sides to
 * ImageView.onMeasure. With no drawable, no fit bits set, or a zero or unknown intrinsic size, the
 * parent's specs pass through unchanged.
 */
package com.prirodex.walii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	
	private final boolean fitHeight;
	
	/**
	 * Fraction of the reference ancestor's width allowed for this view, from widthRatio, default
	 * 1.0; heightRatio works the same way for height.
	 */
	private final double widthRatio;
	
	private final double heightRatio;
	
	private final int referenceViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    	TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
    	// fitMode is a bit flag: bit 1 fits the width, bit 2 fits the height, and both bits
    	// fit inside both bounds.
    	fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
    	fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
    	// NO_ID means no reference ancestor, which skips the cap below.
    	referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is pooled by the framework, so it is recycled once every attribute has
		// been read.
		a.recycle();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int xPadding = getPaddingLeft() + getPaddingRight();
		int yPadding = getPaddingTop() + getPaddingBottom();
		
		// Content bounds are the spec size minus padding, taken whatever the spec mode is.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
		
		// The ancestor cap only runs when an id is set and at least one ratio differs from 1.0.
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			View referenceView = null;
			
			ViewParent parent = getParent();
			
			while (parent instanceof View) {
				
				// The walk stops at the first ancestor with the id, or at the window's root, whose
				// parent is not a View.
				View view = (View) parent;
				
				if (view.getId() == referenceViewId) {
					referenceView = view;
					break;
				}
				
				parent = parent.getParent();
			}
			if (referenceView != null) {
				
				ViewGroup.LayoutParams params = referenceView.getLayoutParams();
				
				if (params != null) {
					
					// A positive fixed layout size is preferred, since MATCH_PARENT and
					// WRAP_CONTENT are negative; for example a 600px ancestor, widthRatio 0.5 and
					// 20px padding give 280.
					double referenceMaxWidth = ((params.width > 0) ? params.width : referenceView.getMeasuredWidth()) * widthRatio - xPadding;
					double referenceMaxHeight = ((params.height > 0) ? params.height : referenceView.getMeasuredHeight()) * heightRatio - yPadding;
					
					// The cap only tightens a bound, and a non-positive result is ignored.
					if (referenceMaxWidth > 0 && maxWidth > referenceMaxWidth) {
						maxWidth = referenceMaxWidth;
					}
					
					if (referenceMaxHeight > 0 && maxHeight > referenceMaxHeight) {
						maxHeight = referenceMaxHeight;
					}
				}
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
		
			if (fitWidth && fitHeight) {
				
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				
				if (imageWidth > 0 && imageHeight > 0) {
					
					// The tighter bound wins: a 200x100 image in 300x300 gives min(1.5, 3.0) =
					// 1.5, so 300x150 plus padding; the +0.5 rounds to the nearest pixel.
					double scale = Math.min(Math.abs(maxWidth / imageWidth), Math.abs(maxHeight / imageHeight));
					int resizedWidth = (int) (imageWidth * scale + 0.5);
					int resizedHeight = (int) (imageHeight * scale + 0.5);
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(resizedWidth + xPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(resizedHeight + yPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth) {
				double imageWidth = drawable.getIntrinsicWidth();				
				if (imageWidth > 0) {					
					// Height follows the image ratio, for example a 400x300 image with maxWidth
					// 200 gives 150, while the width spec is passed on unchanged.
					int resizedHeight = (int) (((drawable.getIntrinsicHeight() * maxWidth) / imageWidth) + 0.5);					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resizedHeight + yPadding, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				double imageHeight = drawable.getIntrinsicHeight();				
				if (imageHeight > 0) {					
					// Mirror of the width case: a 400x300 image with maxHeight 150 gives width
					// 200.
					int resizedWidth = (int) (((drawable.getIntrinsicWidth() * maxHeight) / imageHeight) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(resizedWidth + xPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {  //TODO:  should we call super with the maxWidth and maxHeight?				
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

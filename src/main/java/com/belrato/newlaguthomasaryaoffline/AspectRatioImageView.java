/*
 * An ImageView that, while being measured, sizes itself from its drawable's intrinsic proportions.
 * The constructor reads three things from styled attributes: two bit flags, an optional ancestor
 * id, and width and height ratios. onMeasure first narrows the available content size to a
 * fraction of the matching ancestor's size. It then uses the flags to turn that space into EXACTLY
 * specs that keep the image's ratio, and passes them to ImageView.onMeasure. With no drawable, no
 * usable intrinsic size, or no flag set, it measures as a plain ImageView.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image View which preserves its image's native aspect ratio.
 *
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 0x1 of the adjust attribute. Set alone, the given width is kept and the height is
	 * derived from it. Set together with adjustHeight, both sides are scaled to fit.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 0x2 of the adjust attribute. Set alone, the given height is kept and the width is
	 * derived from it.
	 */
	private final boolean adjustHeight;
	/**
	 * Fraction of the target ancestor's width used as an upper limit. It defaults to 1.0, and the
	 * ancestor is only consulted when this or heightRatio differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
	 */
	private final int targetViewId;	
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// both adjust flags are bits of the same attribute
		this.adjustWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1) ? true : false;
		this.adjustHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2) ? true : false;
		this.targetViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
		this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray goes back to its pool only after every attribute has been read, because
		// it must not be used once recycled.
		styledAttrs.recycle(); 		
	}		

	/**
	 * @see android.view.View#measure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wspecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hspecMode = MeasureSpec.getMode(heightMeasureSpec);

    	final int wPadding = this.getPaddingLeft() + this.getPaddingRight();
    	final int hPadding = this.getPaddingTop() + this.getPaddingBottom();	
    	
    	// Sizes exclude padding so that scaling applies to the content area. They can go negative
    	// when the padding is larger than the spec size.
    	double width = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
    	double height = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
    	
    	// With both ratios at 1.0, a matching ancestor is ignored entirely.
    	if ((this.targetViewId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)))
    	{
    		ViewParent parent = getParent();
    		View parentView = null;
    		ViewGroup.LayoutParams parentLayoutParams = null;
    		
    		// the topmost parent (the view root) is not a View, so stop there
    		while (parent instanceof View)
    		{
    			parentView = (View)parent;
    			if (parentView.getId() == this.targetViewId)
    			{
    				parentLayoutParams = parentView.getLayoutParams();
    				if (parentLayoutParams != null)
    				{
    					// Example: an ancestor layout width of 400, widthRatio 0.5 and padding 20
    					// give a limit of 180. A non-positive layout width (match or wrap) falls
    					// back to the ancestor's last measured width, which is 0 if it has not
    					// been measured yet.
    					final double parentWidth = ((parentLayoutParams.width > 0) ? parentLayoutParams.width : parentView.getMeasuredWidth()) * this.widthRatio - wPadding;
    					final double parentHeight = ((parentLayoutParams.height > 0) ? (parentLayoutParams.height * this.heightRatio - hPadding) : parentView.getMeasuredHeight() * this.heightRatio - hPadding);
    					
    					// A limit applies only if it is positive and smaller than the current
    					// size, so the ancestor can shrink the space but never enlarge it.
    					if ((parentWidth > 0) && (width > parentWidth))
    					{
    						width = parentWidth;
    					}
    					if ((parentHeight > 0) && (height > parentHeight))
    					{
    						height = parentHeight;
    					}
    				}
    				// The search ends at the first ancestor with the id, even when its layout
    				// params are null and nothing was clamped.
    				break;
    			}
    			parent = parentView.getParent();
    		}
    	}
				
    	final Drawable d = getDrawable();
    	if (d != null)
    	{
    		if (this.adjustWidth && this.adjustHeight)
    		{	 
    	    	final double intrinsicWidth = d.getIntrinsicWidth();
        		final double intrinsicHeight = d.getIntrinsicHeight();
        		// Drawables with no intrinsic size, such as colour drawables that report -1, fall
        		// back to normal measuring.
        		if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
        		{
        			// The smaller scale wins so the whole image fits. A 300x200 space and a
        			// 100x100 image give scale 2 and 200x200. An unspecified side, as a scrolling
        			// container gives, sets no limit. abs covers padding larger than the spec size.
        			final double scale = (hspecMode == MeasureSpec.UNSPECIFIED) ? Math.abs(width / intrinsicWidth)
        				: (wspecMode == MeasureSpec.UNSPECIFIED) ? Math.abs(height / intrinsicHeight)
        				: Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
        			width = intrinsicWidth * scale;
        			height = intrinsicHeight * scale;
        			// Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
        			// is added back because the spec covers the whole view. EXACTLY makes
        			// ImageView take these sizes as given.
        			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width + 0.5) + wPadding, MeasureSpec.EXACTLY);
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height + 0.5) + hPadding, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);   
        		}
        		else
        		{
        			//Measure the view as usual
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
    		}    		
    		else if (this.adjustWidth)
    		{	 
    	    	final double intrinsicWidth = d.getIntrinsicWidth();
        		final double intrinsicHeight = d.getIntrinsicHeight();
        		if (intrinsicWidth > 0)
        		{
        			// Example: width 300 with a 100x50 image gives height 150. The width spec is
        			// passed on unchanged, in whatever mode the parent gave.
        			height = width * intrinsicHeight / intrinsicWidth;
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height + 0.5) + hPadding, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);   
        		}
        		else
        		{
        			//Measure the view as usual
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
    		}
    		
    		else if (this.adjustHeight)
    		{	
    	    	final double intrinsicWidth = d.getIntrinsicWidth();
        		final double intrinsicHeight = d.getIntrinsicHeight();
        		if (intrinsicHeight > 0)
        		{
        			// Example: height 200 with a 100x50 image gives width 400. The height spec is
        			// passed on unchanged.
        			width = height * intrinsicWidth / intrinsicHeight;
        			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width + 0.5) + wPadding, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);   
        		}
        		else
        		{
        			//Measure the view as usual
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
    		}

    		else
    		{
    			//Measure the view as usual
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	}
    	else
    	{
			//Measure the view as usual
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
	}
}

/*
 * Sizes an ImageView from its drawable's intrinsic proportions, and can first cap the available
 * space at a fraction of a chosen ancestor's size. The constructor reads the flags, the ancestor
 * id and two ratios from styled attributes once, into final fields. onMeasure then shrinks the
 * content width and height to the ancestor bound, picks from the flags which side to derive from
 * the drawable, and passes EXACTLY specs to ImageView.onMeasure. With no drawable, no matching
 * flag or no positive intrinsic size, it falls back to the default measurement.
 */
package com.priderex.bupeng.voicechat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean widthFlag, heightFlag;
	private final int parentId;
	private final double widthRatio, heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
    	// The TypedArray is recycled after the last read below; it must not be read after that.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    	// Attribute 0 holds the flags: bit 1 keeps the width ratio, bit 2 the height ratio.
    	widthFlag = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x0001) == 0x0001;
    	heightFlag = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x0002) == 0x0002;
    	// Stays -1 when unset; the ancestor search in onMeasure runs only when this is set and at
    	// least one ratio differs from its default of 1.
    	parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    	a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // This is the content space left after padding, and it is negative when the padding
        // exceeds the spec size.
        double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // Use the parent view size if set.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
        	// Walks up ancestors until the id matches; stops at the first match, or at the root,
        	// whose parent is null or, once attached, the window's ViewRootImpl, which is no View.
        	for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent())
        	{
        		final View parentView = (View)parent;
        		if (parentView.getId() == parentId)
        		{
		        	final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
		        	if (lp != null)
		        	{
		        		// An explicit pixel size in the ancestor's layout params wins;
		        		// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
		        		// measured size is used instead. Example: lp.width 400, widthRatio 0.5 and
		        		// hPadding 20 give a cap of 180.
		        		final double pWidth = ((lp.width > 0) ? lp.width : parentView.getMeasuredWidth()) * widthRatio - hPadding;
		        		final double pHeight = ((lp.height > 0) ? lp.height : parentView.getMeasuredHeight()) * heightRatio - vPadding;
		        		// The cap can only shrink the size, and a cap of zero or less is ignored.
		        		if (pWidth > 0 && width > pWidth)
		        			width = pWidth;
		        		if (pHeight > 0 && height > pHeight)
		        			height = pHeight;
		        	}
		        	// Stops at the first ancestor with the id, even when that ancestor has no
		        	// layout params.
		        	break;
        		}
        	}
        }
        
    	final Drawable d = getDrawable();

        if (d != null)
        {
        	if (widthFlag && heightFlag)
	        {
	        	// Keep both width and height ratio.
	        	final double dWidth = d.getIntrinsicWidth();
	        	final double dHeight = d.getIntrinsicHeight();
	        	if (dWidth > 0 && dHeight > 0)
	        	{
	        		// Calculate the center image ratio to fit the width and height in the container.
	        		final double nRatio = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(dWidth * nRatio + 0.5) + hPadding, MeasureSpec.EXACTLY),
	                    MeasureSpec.makeMeasureSpec((int)(dHeight * nRatio + 0.5) + vPadding, MeasureSpec.EXACTLY));
					return;
	        	}
			}
	        else if (widthFlag)
			{
	        	// Keep width ratio.
	        	final double dWidth = d.getIntrinsicWidth();
	        	if (dWidth > 0)
	        	{
					// Height follows width: a content width of 300 and a 200 by 100 drawable give
					// 150 plus vertical padding, while the incoming width spec is passed on
					// unchanged.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + width * d.getIntrinsicHeight() / dWidth) + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			}
	        else if (heightFlag)
			{
	        	// Keep height ratio.
	        	final double dHeight = d.getIntrinsicHeight();
	        	if (dHeight > 0)
	        	{
					// Mirror of the width case: a content height of 100 and a 200 by 100 drawable
					// give a width of 200 plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + height * d.getIntrinsicWidth() / dHeight) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
        }
		
        // Reached with no drawable, no flag set, or an intrinsic size that is not positive, such
        // as -1 for a drawable without one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

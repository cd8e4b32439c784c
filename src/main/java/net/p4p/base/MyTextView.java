/*
 * Shrinks the font of a TextView until its natural, unwrapped width fits the width the parent
 * offers, stepping down one dp at a time and reporting each new size to an optional listener.
 */
package net.p4p.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MyTextView extends TextView {
	/**
	 * The nested measure(0, 0) calls re-enter onMeasure, and while this is false they go straight
	 * to super.onMeasure.
	 */
	public boolean doCalculations=true;
	/**
	 * -1 means not yet captured; later passes restart from this size, so text can grow back when
	 * the parent widens.
	 */
	public int originalTextSize=-1;
	public int minPxTextSize=14; // the minimum size text should have.
	public MyTextViewInterface IMyTextViewInterface=null;
	
	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {							
		
		if(doCalculations){			
			doCalculations=false;	
			
			int parentWidth=MeasureSpec.getSize(widthMeasureSpec);			
			int minSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,  getContext().getResources().getDisplayMetrics());
			// Widths of 5dp or less, such as 0 from an early pass, skip shrinking.
			if(parentWidth>minSize)				
			{				
				
				// Zero specs are UNSPECIFIED, so getMeasuredWidth gives the text's natural width.
				this.measure(0, 0);        		
				
				int textSize;				
				if(originalTextSize>0)
					textSize=originalTextSize;
				else{
					textSize=(int)this.getTextSize();
					originalTextSize=textSize;
				}					
				
				// shrink the text until it fits into the parent width
				int thisWidth=this.getMeasuredWidth();			
				// Size can end below the minimum by less than one step: at density 2 each step is
				// 2px, so 15 becomes 13.
				while(	thisWidth>parentWidth && textSize>minPxTextSize  )
				{					
					textSize-=Utils.dpToPixels(1);
					this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					this.measure(0, 0);        		
					thisWidth=this.getMeasuredWidth();
					
					if(IMyTextViewInterface!=null)
						IMyTextViewInterface.changedSize(textSize);
				}
			}
			doCalculations=true;
		}
		
		// The real measurement uses the parent's specs with whatever size the loop left.
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);		
	}
}

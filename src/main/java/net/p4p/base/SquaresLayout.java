/*
 * Shows a row of small indicator squares. setSquares adds white squares 15dp wide with 5dp side
 * margins, and setPosition turns one square blue and the previous one back to white.
 */
package net.p4p.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SquaresLayout extends LinearLayout {
	int squaresNumber=0;
	/**
	 * -1 means no square is highlighted yet.
	 */
	int lastPosition=-1;
	
	public SquaresLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Adds children without removing existing ones, so calling this twice with 3 leaves 6 squares.
	 */
	public void setSquares(int nr){
		this.squaresNumber=nr;
		int dimension=Utils.dpToPixels(15);
		int squareMargins=Utils.dpToPixels(5);
		
		for(int i=0;i<squaresNumber;i++){ // add squares to the view			
			LinearLayout ll=new LinearLayout(getContext());
			LayoutParams lp=new LayoutParams(dimension, dimension);
			lp.leftMargin=squareMargins;
			lp.rightMargin=squareMargins;
			ll.setLayoutParams(lp);
			ll.setBackgroundResource(R.drawable.roundedged_square_white);
			this.addView(ll);
		}
		
		// Fewer than two squares hides the row but keeps its space.
		if(nr<2)
			this.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * position must be a valid child index, and the previously highlighted square, if another, is
	 * set back to white.
	 */
	public void setPosition(int position){
		View ll=getChildAt(position);
		ll.setBackgroundResource(R.drawable.roundedged_square_blue);
		// Repeating the same position leaves it blue.
		if(lastPosition!=-1 && lastPosition!=position){
			View lastSquare=this.getChildAt(lastPosition);
			lastSquare.setBackgroundResource(R.drawable.roundedged_square_white);
		}
		lastPosition=position;
	}
}

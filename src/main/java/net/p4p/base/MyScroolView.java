/*
 * Scroll view that can stretch one chosen section of its LinearLayout content to fill the height
 * the other sections leave, and that can stop intercepting touches so its children receive them.
 */
package net.p4p.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MyScroolView extends ScrollView  {
    public final static String tag = "MyScroolView";
    View view = null;
    boolean dispatchTouchesToChildren =false;

    public MyScroolView(Context context) {
        super(context);
    }

    public MyScroolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScroolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Expects child 0 to be a LinearLayout whose children are ViewGroups. Each other section
        // is measured unconstrained and its margins are added.
        if (view != null) {
            int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
            LinearLayout ll = (LinearLayout) getChildAt(0);
            int llChilds = ll.getChildCount();
            int ocupiedHeight =0;
            for (int i = 0; i < llChilds; i++) {
                ViewGroup v = (ViewGroup) ll.getChildAt(i);
                if (!v.equals(view)) {
                    v.measure(0, 0);
                    MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
                    int vSize = v.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
                    ocupiedHeight+=vSize;
                    int remainHeight = parentHeight - ocupiedHeight;
                    // For example, a 1200 px parent with 500 px taken leaves 700, which is raised
                    // to 310 dp when that is larger.
                    int minHeight = Utils.dpToPixels(310);
                    if (remainHeight < minHeight) {
                        remainHeight = minHeight;
                    }
                    // Written before super.onMeasure, so this same pass uses the new height.
                    view.getLayoutParams().height=remainHeight;
                }

            }

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setViewtoFillParent(View v) {
        view = v;
    }

    @Override
     public  boolean onInterceptTouchEvent(MotionEvent ev) {
        // While set, no gesture is taken over for scrolling, so children receive every event.
        if (dispatchTouchesToChildren) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

}

/*
 * Implements an on/off switch as a horizontal scroll view whose content is exactly movingSize
 * wider than the view, so the scroll offset 0 means on and movingSize means off. Releasing a touch
 * starts a background thread that polls the offset until scrolling stops. It then posts
 * onScroolStop to the UI handler, which picks the state from the offset and snaps to it. Each snap
 * starts another poll, so onScroolStop repeats until the offset matches the state.
 */
package net.p4p.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MySwitch extends HorizontalScrollView {

    LinearLayout switchView;
    LayoutInflater inflater;

    TextView movingText;
    FrameLayout resizableFrame;

    Resources resources;
    Handler handler;

    int movingText_size;
    /**
     * Set on ACTION_DOWN and cleared by onScroolStop, so only the first settle after a gesture
     * derives the state from the offset, and later snaps keep isOn.
     */
    boolean inTouch = false;
    boolean isOn;
    public String on_string = "on";
    public String of_string = "off";

    /**
     * Written by onScrollChanged on the UI thread and read by the checker threads, hence volatile.
     */
    volatile int curentScrool;
    int movingSize;


    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        Context context = getContext();
        handler = new Handler();
        resources = context.getResources();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switchView = (LinearLayout) inflater.inflate(R.layout.myswitch, null);
        movingText = (TextView) switchView.findViewById(R.id.movingThing);
        resizableFrame = (FrameLayout) switchView
                .findViewById(R.id.resizableFrame);

        movingSize = Utils.dpToPixels(50);

        addView(switchView);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        super.onFinishInflate();


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // найти ширину элемента и задать ее обоим родительскому и дочернему
        movingText.measure(0, 0);
        int moving_width = movingText.getMeasuredWidth();
        int frame_width = moving_width + movingSize * 2;
        resizableFrame.getLayoutParams().width = frame_width;
        // Frame width minus view width leaves a scroll range of exactly movingSize: with text 80
        // px and movingSize 100 px, the frame is 280, the view is 180 and the offset runs from 0
        // to 100.
        getLayoutParams().width = moving_width + movingSize;
        // Every measure pass snaps the switch to its current state, off until the user turns it on.
        switchTo(isOn);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(final int l, int t, int oldl, int oldt) {
        curentScrool = l;
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A fresh checker thread is built for every event but is started only on release or
        // cancel.
        final ScroollStopChecker checker = new ScroollStopChecker();
        final Thread thread = new Thread(checker);
        int action = ev.getActionMasked();


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                thread.start();
                break;

        }

        return super.onTouchEvent(ev);
    }

    private class ScroollStopChecker implements Runnable {
        @Override
        public void run() {
            try {

                // Samples the offset 50 ms apart and leaves once two samples match, meaning the
                // fling or snap has stopped.
                do {
                    int temp = curentScrool;
                    Thread.sleep(50);
                    if (temp == curentScrool)
                        break;
                } while (true);
                // The handler was created in onFinishInflate, so onScroolStop and its scrollTo run
                // on that thread, not on the checker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onScroolStop();
                    }
                });

                Log.d("atf", "Thread finished");
            } catch (InterruptedException e) {
            }
        }
    }

    private void onScroolStop() {
        final ScroollStopChecker checker = new ScroollStopChecker();
        final Thread thread = new Thread(checker);
        if (inTouch) {
            // Releasing left of the midpoint turns the switch on: with movingSize 100, an offset
            // of 40 snaps to 0, while 50 or 60 snaps to 100.
            if (curentScrool < movingSize / 2)
                isOn = true;
            else
                isOn = false;
            inTouch = false;
        }
        if (isOn)
            if (curentScrool != 0) {
                // Once the offset is stable, a new checker reruns this method; with inTouch
                // cleared, it only confirms the position, ending the cycle.
                scrollTo(0, 0);
                thread.start();
            }
        if (!isOn)
            if (curentScrool != movingSize) {
                scrollTo(movingSize, 0);
                thread.start();
            }

    }

    public void switchTo(boolean state) {
        isOn = state;
        onScroolStop();
    }
}

/*
 * Keeps the last arayLength touch positions in a sliding window and reports the displacement from
 * the oldest to the newest as the velocity, without dividing by time.
 */
package net.p4p.base;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MyVelocityTraker {
    ArrayList<PointF> pArr = new ArrayList<PointF>();
    PointF velocity;
    int arayLength;
    int curentIndex = 0;

    public MyVelocityTraker(int arayLength) {
        this.arayLength = arayLength;
    }

    public void addPoint(MotionEvent event) {
        PointF pt = new PointF(event.getX(), event.getY());
        if (curentIndex < arayLength) {
            pArr.add(pt);
            curentIndex++;
        } else {
            pArr.add(pt);
            pArr.remove(0);
        }

    }

    public void clear() {
        pArr.clear();
        curentIndex = 0;
    }

    /**
     * Needs at least one point since the last clear. With a window of 3 and x values 0, 10, 30 and
     * 45 added, the window holds 10, 30 and 45, so xVel is 35.
     */
    public PointF computeVelocity() {
        float xVel = (pArr.get(pArr.size() - 1).x - pArr.get(0).x);
        float yVel = (pArr.get(pArr.size() - 1).y - pArr.get(0).y);
        velocity = new PointF(xVel, yVel);
        return velocity;
    }

}

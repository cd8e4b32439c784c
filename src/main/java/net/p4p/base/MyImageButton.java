/*
 * Image view that, once setCustomImage2 is called, shows its image with a transparent margin
 * normally and inside a yellow rounded frame while pressed. The frame's corner size is estimated
 * by tracing the image's opaque outline from the top center toward the right, so the frame roughly
 * follows the image's own rounding.
 */
package net.p4p.base;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

public class MyImageButton extends ImageView {
    int imageResource = 0;
    int border = 0;
    int borderColor = 0;
    /**
     * Pixels with alpha at or above this count as opaque while tracing the outline.
     */
    int alpha = 126;

    static final int right = 0;
    static final int down = 1;
    static final int left = 2;
    static final int up = 3;

    public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MyImageButton(Context context) {
        super(context);
    }

    /**
     * Only stores the id; nothing is shown until setCustomImage2 builds the state drawable from
     * it.
     */
    @Override
    public void setImageResource(int resId) {
        imageResource = resId;

    }

    public void setCustomImage2() {

        Resources res = getResources();
        border = Utils.dpToPixels(2);
        borderColor = res.getColor(R.color.yellow);


        Drawable drw = res.getDrawable(imageResource);

        // The plain bitmap is the image with a transparent margin, border pixels wide, on every
        // side.
        Bitmap bmpS = Bitmap.createBitmap(drw.getIntrinsicWidth() + border * 2, drw.getIntrinsicHeight() + border * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpS);
        int width = bmpS.getWidth();
        int height = bmpS.getHeight();

        drw.setBounds(border, border, width - border, height - border);
        drw.draw(canvas);

        // Find the first opaque pixel down the vertical center line
        Point cp = new Point();
        // i starts two rows above the margin's edge and is pre-incremented, so the first row read
        // is one row above the image's top edge.
        int i = border - 2;
        int x = width / 2;
        int color;
        do {
            color = bmpS.getPixel(x, ++i);
        } while (Color.alpha(color) < alpha);
        cp.x = x;
        cp.y = i;

        // Follow the top-right outline to estimate the corner radius
        Point end = null;
        Point start = null;
        // Steps right while the next pixel is opaque and down otherwise. i counts down-steps since
        // the last right-step, so the walk ends after 100 in a row, or at the last row. start is
        // the first down-step, and end is the last right-step after it.
        do {
            if (cp.x + 1 < width && checkAlpha(cp.x + 1, cp.y, bmpS)) {
                i = 0;
                cp.x = cp.x + 1;
                if (end != null) {
                    end.set(cp.x, cp.y);
                }
            } else {
                i++;
                cp.y = cp.y + 1;
                if (start == null) {
                    start = new Point(cp);
                }
                if (end == null) {
                    end = new Point(cp);
                }
            }
        } while (i < 100 && cp.y < height);

        // Corner radii are the traced horizontal and vertical runs plus the margin and 10 px; for
        // example, a walk from (100,3) to (130,20) with a 4 px border gives 44 by 31.
        x = end.x - start.x + border + 10;
        int y = (end.y) - start.y + border + 10;

        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(borderColor);

        Bitmap bmpP = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bmpP);
        // The yellow rounded rect fills the whole bitmap and the image is drawn over it at the
        // same bounds, so only the margin ring stays yellow.
        canvas.drawRoundRect(rectF, x, y, paint);

        drw.draw(canvas);

        BitmapDrawable bmpDrwPresed = new BitmapDrawable(res, bmpP);
        BitmapDrawable bmpDrwSimple = new BitmapDrawable(res, bmpS);

        StateListDrawable mainDrw = new StateListDrawable();
        // Pressed is added before the wildcard because StateListDrawable uses the first state that
        // matches.
        mainDrw.addState(new int[]{android.R.attr.state_pressed}, bmpDrwPresed);
        mainDrw.addState(StateSet.WILD_CARD, bmpDrwSimple);
        setImageDrawable(mainDrw);

    }

    private boolean checkAlpha(int x, int y, Bitmap bmp) {
        int color = bmp.getPixel(x, y);
        return Color.alpha(color) >= alpha;

    }

}

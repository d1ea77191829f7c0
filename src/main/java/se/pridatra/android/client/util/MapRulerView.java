/*
 * ImageView that, after its normal image drawing, adds three black lines of 1.5 dp stroke. They
 * are a vertical line rightInset pixels from the right, a mid-height tick from it to the right
 * edge, and a line along the right border. Coordinates come from the layout params rather than the
 * measured size.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MapRulerView extends ImageView {

    private Paint rulerPaint;
    private int rightInset;
    private float strokeWidth;

    public MapRulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRuler(context);
    }

    public MapRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRuler(context);
    }
    public MapRulerView(Context context) {
        super(context);
        initRuler(context);
    }

    private void initRuler(Context context) {
        // At density 2 this is 3 px.
        strokeWidth = 1.5f * context.getResources().getDisplayMetrics().density;

        rulerPaint = new Paint();
        rulerPaint.setColor(Color.BLACK);
        rulerPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Uses the declared layout size, so width and height must be explicit pixel values.
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2) would give negative coordinates.
        int right = layoutParams.width;
        int bottom = layoutParams.height;

        // vertical line
        canvas.drawLine(right - rightInset, 0, right - rightInset, bottom, rulerPaint);

        // horizontal line
        canvas.drawLine(right - rightInset, bottom/2, right, bottom/2, rulerPaint);

        // vertical line along map border
        canvas.drawLine(right - strokeWidth/2, 0, right - strokeWidth/2, bottom, rulerPaint);
    }

    /**
     * Defaults to 0. The new value is used only on the next onDraw, because this setter does not
     * invalidate the view.
     */
    public final void setRightInset(int rightInset) {
        this.rightInset = rightInset;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}

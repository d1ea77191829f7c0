/*
 * Draws a horizontal progress bar from two bitmaps, a background and a fill, each split into a
 * left cap, a stretchable middle and a right cap. setColorSet decodes the bitmap pair for a
 * ProgressColor and derives the six source rectangles, and both constructors call it with blue so
 * onDraw has bitmaps from the start. setProgress keeps the value in its own field and posts a
 * redraw. onDraw stretches the background to the view width and then clips the fill to the
 * progress fraction.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.briroto.android.api.R;

public class BrirotoProgressBar extends android.widget.ProgressBar
{
    private static final String TAG = "BrirotoProgressBar";
    private static final boolean DEBUG = false;

    protected Paint             paint = null;
    protected Bitmap            fillBitmap = null;
    protected Bitmap            backgroundBitmap = null;
    /**
     * Value returned by getProgress and read by onDraw, kept here instead of being read back from
     * the superclass.
     */
    protected int               currentProgress = 0;

    /**
     * Source rectangles inside the bitmaps, set by setColorSet; their tops stay 0, so each spans
     * the full bitmap height.
     */
    protected Rect              backgroundLeftCap = new Rect(0, 0, 0, 0);
    protected Rect              backgroundRightCap = new Rect(0, 0, 0, 0);
    protected Rect              backgroundMiddle = new Rect(0, 0, 0, 0);
    protected Rect              fillLeftCap = new Rect(0, 0, 0, 0);
    protected Rect              fillRightCap = new Rect(0, 0, 0, 0);
    protected Rect              fillMiddle = new Rect(0, 0, 0, 0);

    private Rect                unusedRect = new Rect();
    /**
     * Scratch rectangles reused on every draw, so onDraw allocates nothing.
     */
    private Rect                drawRect = new Rect();
    private Rect                tempRect = new Rect();

    public BrirotoProgressBar(Context context)
    {
        super(context);
        setColorSet(context,ProgressColor.COLOR_BLUE);
    }

    public BrirotoProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setColorSet(context,ProgressColor.COLOR_BLUE);
    }

    public void setFGColor(int color)
    {

    }

    public void setColorSet(final Context context, final ProgressColor colorSet)
    {
        final Resources res = context.getResources();

        switch (colorSet)
        {
            case COLOR_ORANGE:
                fillBitmap = BitmapFactory.decodeResource(res, R.drawable.briroto_bar_orange_fill);
                backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.briroto_bar_orange_bg);
                break;
            case COLOR_BLUE:
                fillBitmap = BitmapFactory.decodeResource(res, R.drawable.briroto_bar_blue_fill);
                backgroundBitmap = BitmapFactory.decodeResource(res, R.drawable.briroto_bar_blue_bg);
                break;
            default:
                Log.d(TAG, "Couldn't set a color set! Did you create a new one without defining it in setColorSet()?");
                break;
        }

        // Set the fill rectangles
        fillLeftCap.bottom = fillBitmap.getHeight();
        // The caps meet at the bitmap's centre with a two-pixel middle between them: for a
        // 21-pixel-wide bitmap, 21 / 2 = 10 gives a left cap of 0..9, a right cap of 11..21 and a
        // middle of 9..11.
        fillLeftCap.right = (fillBitmap.getWidth() / 2) - 1;

        fillRightCap.bottom = fillBitmap.getHeight();
        fillRightCap.left = (fillBitmap.getWidth() / 2) + 1;
        fillRightCap.right = fillBitmap.getWidth();

        fillMiddle.bottom = fillBitmap.getHeight();
        fillMiddle.left = fillLeftCap.right;
        fillMiddle.right = fillRightCap.left;

        // Set the background rectangles
        backgroundLeftCap.bottom = backgroundBitmap.getHeight();
        // The background is split by the same centre rule, based on its own width and not the fill
        // bitmap's.
        backgroundLeftCap.right = (backgroundBitmap.getWidth() / 2) - 1;

        backgroundRightCap.bottom = backgroundBitmap.getHeight();
        backgroundRightCap.left = (backgroundBitmap.getWidth() / 2) + 1;
        backgroundRightCap.right = backgroundBitmap.getWidth();

        backgroundMiddle.bottom = backgroundBitmap.getHeight();
        backgroundMiddle.left = backgroundLeftCap.right;
        backgroundMiddle.right = backgroundRightCap.left;
    }



    @Override
    public synchronized void setProgress(int progress)
    {
        // An unchanged value returns early, so it causes no log line and no redraw.
        if ( progress != getProgress() )
        {
            if (progress == 0)
            {
                Log.d(TAG, "Break here!");
            }

            Log.d(TAG, "setProgress(" + Integer.toString(progress) + ")");

            super.setProgress(progress);
            currentProgress = progress;

            // postInvalidate only queues the redraw, so this synchronized setter also works when
            // it is called off the UI thread.
            this.postInvalidate();
        }
    }



    @Override
    public synchronized int getProgress()
    {
        return currentProgress;
    }

    /**
     * super.onDraw is not called, so only these bitmaps are painted. Caps are drawn at their
     * bitmap size, and the middle strip is stretched over whatever width is left.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Get the canvas width
        final int width = getWidth();

        // Draw the background
        canvas.drawBitmap(backgroundBitmap, backgroundLeftCap, backgroundLeftCap, null);

        drawRect.left = backgroundMiddle.left;
        drawRect.bottom = backgroundMiddle.bottom;
        drawRect.top = backgroundMiddle.top;
        // The middle ends where the right cap begins, at the view width minus the cap's width.
        drawRect.right = width - backgroundRightCap.width();
        canvas.drawBitmap(backgroundBitmap, backgroundMiddle, drawRect, null);

        drawRect.left = width - backgroundRightCap.width();
        drawRect.right = width;
        canvas.drawBitmap(backgroundBitmap, backgroundRightCap, drawRect, null);

        //  Calculate the width for clipping the fill
        final int progress = getProgress();
        // Progress is treated as a percentage from 0 to 100, whatever getMax returns: a width of
        // 300 and progress 40 give 120 pixels.
        final int progressWidth = progress * width / 100;
        int drewRight;

        // Draw the fill
        drawRect.set(fillLeftCap);
        // The fill's left cap is drawn 1:1 but cut off at progressWidth; drewRight records how far
        // the fill has reached.
        if ( drawRect.right > progressWidth )
        {
            drawRect.right = progressWidth;
        }
        drewRight = drawRect.right;
        canvas.drawBitmap(fillBitmap, drawRect, drawRect, null);

        // The fill middle uses the background middle's destination, so the two strips line up.
        drawRect.left = backgroundMiddle.left;
        drawRect.bottom = backgroundMiddle.bottom;
        drawRect.top = backgroundMiddle.top;
        drawRect.right = width - backgroundRightCap.width();

        // The middle is drawn only if progress has passed the left cap, and it is stretched up to
        // the right cap's start or to progressWidth, whichever is smaller.
        if ( drewRight < progressWidth )
        {
            if ( drawRect.right > progressWidth )
            {
                drawRect.right = progressWidth;
            }
            drewRight = drawRect.right;
            canvas.drawBitmap(fillBitmap, fillMiddle, drawRect, null);
        }

        if ( drewRight < progressWidth )
        {
            tempRect.set(fillRightCap);
            // Source and destination are cropped to the same width, so the right cap is revealed
            // without scaling. With width 300, a 21-pixel bitmap and progress 98, progressWidth is
            // 294 and the middle ends at 290, so source 11..15 maps onto 290..294.
            tempRect.right = tempRect.left + (progressWidth - drewRight);
            drawRect.set(fillRightCap);
            drawRect.left = drewRight;
            drawRect.right = progressWidth;

            canvas.drawBitmap(fillBitmap, tempRect, drawRect, null);
        }
    }
}

package com.briroto.android.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.briroto.android.api.R;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * GTimerView allows a user to set a duration, or to modify an existing
 * expire time.
 * <p>
 * To listen for changes to the duration or proposed expire time, add a
 * {@link DurationListener} or {@link ExpireTimeListener}, respectively.
 */
public class GTimerView extends View {

    private static final long MILLIS_PER_MINUTE = 60 * 1000;
    private static final long MILLIS_PER_HOUR = 3600 * 1000;
    private static final char CHECK_MARK = '\u2714';
    private static final char CROSS_MARK = '\u2718';

    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private int minWidth, minHeight, maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
    private float centerX, centerY, diameter, unitSize;
    private float contentWidth, contentHeight;
    private float arcLeft, arcTop, arcRight, arcBottom;
    private float ringSize, radius, trackRadius, innerRadius;
    private float labelSize, labelWidth, tickLabelRadiusX, tickLabelRadiusY;
    private float thumbRadius, dragFraction;
    private double angle;

    private boolean modifyMode;
    private long modifyExpireTime;
    private TimerTickRunnable tickRunnable;
    private DurationListener durationListener;
    private ExpireTimeListener expireTimeListener;
    private UserActionListener userActionListener;
    private TimeProvider timeProvider;

    private Paint paint;
    private Drawable slideBackground;
    private Drawable arcBackground;
    private Drawable arcFill;
    private Drawable thumbDrawable;
    private Vector<TimerState> ticks;
    private GestureDetector gestureDetector;
    private boolean modifying;

    private int tickColor = Color.rgb(246, 158, 30);
    private Typeface normalTypeface;
    private Typeface boldTypeface;

    private int duration = -1;
    private long lastExpireTime;


    /**
     * Build a new GTimerView.
     */
    public GTimerView(Context context) {
        this(context, null);
    }


    /**
     * Build a new GTimerView from an XML Resources file.
     */
    public GTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.brirotoTimerStyle);
    }


    /**
     * Build a new GTimerView with a custom style.
     */
    public GTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // request a software layer; onDraw() clips with canvas.clipPath()
        setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE, null);

        // Reads indices 0 and 1 of the styleable array as the maximum width and height. If they
        // are absent, the defaults stay Integer.MAX_VALUE, meaning no upper bound.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BrirotoTimer, defStyle, 0
        );

        maxWidth = a.getDimensionPixelSize(0, maxWidth);
        maxHeight = a.getDimensionPixelSize(1, maxHeight);
        a.recycle();

        gestureDetector = new GestureDetector(context, new TimerGestureListener(this));
        Resources res = getResources();
        slideBackground = res.getDrawable(R.drawable.briroto_timer_g_bg);
        arcBackground = res.getDrawable(R.drawable.briroto_timer_c_bg);
        arcFill = res.getDrawable(R.drawable.briroto_timer_c_fill);
        thumbDrawable = res.getDrawable(R.drawable.briroto_timer_thumb);

        ticks = new Vector<TimerState>();
        // Tick angles are in radians, clockwise from 3 o'clock in screen coordinates: 5-minute
        // steps of pi/12 up to 60 minutes at pi, then 15-minute steps of pi/16 up to 240 minutes
        // at 7*pi/4. Entries must stay sorted by both angle and duration; tickForAngle and
        // angleForDuration scan them in order.
        ticks.addElement(new TimerState(this, true, 0.0, 0 * 60000));
        ticks.addElement(new TimerState(this, false, 0.2617993877991494, 5 * 60000));
        ticks.addElement(new TimerState(this, false, 0.5235987755982988, 10 * 60000));
        ticks.addElement(new TimerState(this, true, 0.7853981633974483, 15 * 60000));
        ticks.addElement(new TimerState(this, false, 1.0471975511965976, 20 * 60000));
        ticks.addElement(new TimerState(this, false, 1.308996938995747, 25 * 60000));
        ticks.addElement(new TimerState(this, true, 1.5707963267948966, 30 * 60000));
        ticks.addElement(new TimerState(this, false, 1.832595714594046, 35 * 60000));
        ticks.addElement(new TimerState(this, false, 2.0943951023931953, 40 * 60000));
        ticks.addElement(new TimerState(this, true, 2.356194490192345, 45 * 60000));
        ticks.addElement(new TimerState(this, false, 2.6179938779914944, 50 * 60000));
        ticks.addElement(new TimerState(this, false, 2.8797932657906435, 55 * 60000));
        ticks.addElement(new TimerState(this, true, 3.141592653589793, 60 * 60000));
        ticks.addElement(new TimerState(this, false, 3.3379421944391554, 75 * 60000));
        ticks.addElement(new TimerState(this, false, 3.5342917352885173, 90 * 60000));
        ticks.addElement(new TimerState(this, false, 3.730641276137879, 105 * 60000));
        ticks.addElement(new TimerState(this, true, 3.9269908169872414, 120 * 60000));
        ticks.addElement(new TimerState(this, false, 4.123340357836604, 135 * 60000));
        ticks.addElement(new TimerState(this, false, 4.319689898685965, 150 * 60000));
        ticks.addElement(new TimerState(this, false, 4.516039439535327, 165 * 60000));
        ticks.addElement(new TimerState(this, true, 4.71238898038469, 180 * 60000));
        ticks.addElement(new TimerState(this, false, 4.908738521234052, 195 * 60000));
        ticks.addElement(new TimerState(this, false, 5.105088062083414, 210 * 60000));
        ticks.addElement(new TimerState(this, false, 5.301437602932776, 225 * 60000));
        ticks.addElement(new TimerState(this, true, 5.497787143782138, 240 * 60000));
    }


    /**
     * Allows the app to set the types faces used for regular and bold text
     * drawn on this View. If not specified, {@link Typeface#DEFAULT} and
     * {@link Typeface#DEFAULT_BOLD} are used, respectively.
     *
     * @param normalTypeface
     *      Typeface for non-bold text, or null to use default
     * @param boldTypeface
     *      Typeface for bold text, or null to use default
     */
    public void setTypefaces(Typeface normalTypeface, Typeface boldTypeface) {
        this.normalTypeface = normalTypeface;
        this.boldTypeface = boldTypeface;
    }


    /**
     * Registers a listener to receive callbacks whenever the Timer's
     * duration changes as the user drags the thumb to adjust the time.
     *
     * @param listener
     *      Listener for duration adjustments
     */
    public void setOnDurationChangedListener(DurationListener listener) {
        durationListener = listener;
    }


    /**
     * Registers a listener to receive callbacks whenever the Timer's
     * proposed expire time changes as the user drags the thumb to adjust
     * the time.
     *
     * @param listener
     *      Listener for expire time adjustments
     */
    public void setOnExpireTimeChangedListener(ExpireTimeListener listener) {
        expireTimeListener = listener;
        if (null != expireTimeListener) {
            scheduleTick();
        }
    }


    /**
     * A one-time use listener that lets the caller know when the user
     * has interacted with this View and released touch (lifting first
     * finger). The listener is removed as soon as it is invoked, so if
     * you need multiple notifications, you must re-add a new listener
     * each time.
     *
     * @param result
     *      Listener for one-time user action complete callback
     */
    public void setOnUserActionCompleteListener(UserActionListener result) {
        userActionListener = result;
    }


    /**
     * Allows the time to be initialized by an external provider. By default
     * the system time is queried locally.
     */
    public void setTimeProvider(TimeProvider provider) {
        timeProvider = provider;
    }


    /**
     * Allows an app to set a duration and disable modify mode. The duration
     * is stored and returned when querying for the duration. If the
     * duration goes beyond the maximum of 240 minutes, 240 minutes is used.
     *
     * @param duration
     *      Duration to use in milliseconds, or a negative value if
     *      the user should set the duration
     */
    public void setDurationMode(int duration) {
        modifyMode = false;
        modifyExpireTime = 0;
        if (applyDuration(duration, true)) {
            invalidate();
        }
    }


    /**
     * Allows an app to set an expire time and enables modify mode so that it
     * fills in the position of the thumb and shows the text 'Expire Now' when
     * the current duration is 0. The specified expire time is stored and
     * returned when querying for the expire time. If the remaining time
     * goes beyond the maximum of 240 minutes, a duration of 240 minutes
     * is used.
     */
    public void setModifyMode(long expireTime) {
        modifyMode = true;
        modifyExpireTime = expireTime;
        syncModifyTime();
        scheduleTick();
    }


    /**
     * Returns the duration being used by this Timer. A negative value
     * indicates that the user should choose the duration.
     *
     * @return  duration in milliseconds, or a negative value if unset
     */
    public int getDuration() {
        return duration;
    }


    /**
     * Returns the proposed expire time for the current timer settings.
     * @return proposed expire time
     */
    public long getExpireTime() {
        // In modify mode the fixed expire time wins. Otherwise the expire time is now plus the
        // duration, and 0 means no duration has been chosen.
        if (modifyExpireTime > 0) {
            return modifyExpireTime;
        } else {
            return (duration >= 0) ? (getTime() + duration) : 0;
        }
    }


    /**
     * Calls setLayerType through reflection, so the code also runs where that method is absent.
     * Any failure keeps the default layer.
     */
    private static void setLayerTypeCompat(View target, int type, Paint paint) {
        try {
            Class<?>[] classes = { Integer.TYPE, Paint.class };
            Method method = View.class.getMethod("setLayerType", classes);
            Object[] args = { type, paint };
            method.invoke(target, args);
        } catch (Exception ex) {
            // ignore failures; the default layer type is kept
        }
    }


    private long getTime() {
        return (null != timeProvider) ? timeProvider.getTime() : System.currentTimeMillis();
    }


    private Typeface pickTypeface(int style) {
        return (Typeface.BOLD == style) ?
                ((null != boldTypeface) ? boldTypeface : Typeface.DEFAULT_BOLD) :
                ((null != normalTypeface) ? normalTypeface : Typeface.DEFAULT);
    }


    final boolean isDurationUnset() {
        return (duration < 0);
    }


    /**
     * Posts at most one pending tick runnable. One is posted only when there is a modify expire
     * time, or when an expire-time listener is set and a duration is chosen, since only then can
     * the reported time drift.
     */
    private void scheduleTick() {
        if (null == tickRunnable) {
            if (hasModifyTime() || (null != expireTimeListener && !isDurationUnset())) {
                tickRunnable = new TimerTickRunnable(this);
                postDelayed(tickRunnable, 1000);
            }
        }
    }


    private void cancelTick() {
        if (null != tickRunnable) {
            removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }


    private void resetModifyTime() {
        modifyExpireTime = 0;
    }


    private boolean hasModifyTime() {
        return (modifyExpireTime > 0);
    }


    /**
     * Returns the tick nearest to the given angle. Ties go to the lower tick. Angles below the
     * first tick map to it, and angles above the last tick map to the last.
     */
    private TimerState tickForAngle(double angle) {
        TimerState closest = ticks.firstElement();
        TimerState next = ticks.lastElement();

        for (TimerState t : ticks) {
            // Strictly greater, so an angle exactly on a tick falls through to the next check and
            // selects that tick as "next" with distance zero.
            if (angle > t.timeValue) {
                closest = t;
            }

            if (angle <= t.timeValue) {
                next = t;
                break;
            }
        }

        // Example: an angle of 0.4 lies between 0.2618 (5 min) and 0.5236 (10 min). The distances
        // are 0.138 and 0.124, so the 10-minute tick wins.
        if (angle - closest.timeValue > next.timeValue - angle) {
            closest = next;
        }

        return closest;
    }


    /**
     * Linearly interpolates the angle between the two ticks around the duration. Example: 67.5
     * minutes lies halfway between 60 min (pi) and 75 min (3.338), giving about 3.240. A duration
     * beyond 240 minutes falls back to the last tick's angle.
     */
    private double angleForDuration(int duration) {
        TimerState next = ticks.firstElement();
        TimerState closest = ticks.lastElement();

        for (TimerState t : ticks) {
            if (duration >= t.duration) {
                next = t;
            }

            if (duration <= t.duration) {
                closest = t;
                break;
            }
        }

        // When the duration equals a tick, or is below the first or above the last, both ends
        // resolve to the same tick. The guard then avoids a division by zero.
        return (closest.duration > next.duration) ?
                ((duration - next.duration) * closest.timeValue +
                (closest.duration - duration) * next.timeValue)
                /
                (closest.duration - next.duration) :
                closest.timeValue;
    }


    /**
     * Clamps the duration to the last tick (240 minutes), updates the angle if requested, and
     * notifies the listeners only when the stored duration really changes. Returns true if the
     * duration or angle changed, meaning a redraw is needed. A negative duration is kept as
     * "unset".
     */
    private boolean applyDuration(int duration, boolean updateAngle) {
        boolean changed = true;
        if (duration > ticks.lastElement().duration) {
            duration = ticks.lastElement().duration;
        }

        boolean angleChanged = false;
        if (updateAngle) {
            double newAngle = angleForDuration(duration);
            if (angle != newAngle) {
                angle = newAngle;
                angleChanged = true;
            }
        }

        if (this.duration != duration) {
            this.duration = duration;
            if (null != durationListener) {
                durationListener.onDurationChanged(this, this.duration);
            }
            notifyExpireTimeChanged();
        } else {
            // With an unchanged duration, the result depends only on whether the angle moved.
            changed = angleChanged;
        }

        // Called even when nothing changed, so that setting a listener or a duration starts
        // ticking as soon as the preconditions hold.
        scheduleTick();

        return changed;
    }


    /**
     * Compares against the last value reported, so repeated ticks with the same expire time stay
     * silent.
     */
    private void notifyExpireTimeChanged() {
        if (null != expireTimeListener) {
            final long expireTime = getExpireTime();
            if (lastExpireTime != expireTime) {
                lastExpireTime = expireTime;
                expireTimeListener.onExpireTimeChanged(this, expireTime);
            }
        }
    }


    /**
     * Allows an app to set a custom drawable to be used when filling in
     * the timer arc as the time duration increases.
     *
     * @param resId
     *      Resource id of the drawable to use as the fill
     */
    public void setFillDrawable(int resId) {
        arcFill = getResources().getDrawable(resId);
    }


    /**
     * Allows an app to set the color used for the tick labels that lie
     * within the current duration.
     *
     * @param color
     *      Color to use for the covered tick labels
     */
    public void setTickColorPrimary(int color) {
        tickColor = color;
    }


    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        computeLayout();
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        cancelTick();

        durationListener = null;
        expireTimeListener = null;
        userActionListener = null;
        timeProvider = null;

        normalTypeface = null;
        boldTypeface = null;
    }


    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        computeLayout();
    }


    @Override
    public void setMinimumWidth(int minWidth) {
        this.minWidth = minWidth;
        super.setMinimumWidth(minWidth);
    }


    @Override
    public void setMinimumHeight(int minHeight) {
        this.minHeight = minHeight;
        super.setMinimumHeight(minHeight);
    }


    /**
     * Tries to make the content area square. The measured side follows the smaller visible
     * dimension and is then clamped to the min/max limits, which the measure spec may override.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int minW = minWidth;
        int maxW = maxWidth;

        if (MeasureSpec.EXACTLY == widthMode) {
            minW = widthSize;
            maxW = widthSize;
        } else if (MeasureSpec.AT_MOST == widthMode) {
            maxW = widthSize;
        }

        int minH = minHeight;
        int maxH = maxHeight;

        if (MeasureSpec.EXACTLY == heightMode) {
            minH = heightSize;
            maxH = heightSize;
        } else if (MeasureSpec.AT_MOST == heightMode) {
            maxH = heightSize;
        }

        // With no size constraint in either direction there is nothing to square against, so
        // default measuring is used.
        if ((widthSize <= 0) && (heightSize <= 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // These padding fields are cached by computeLayout, so they stay 0 until the first
            // layout or setPadding call.
            int visWidth = Math.max(0, widthSize - (paddingLeft + paddingRight));
            int visHeight = Math.max(0, heightSize - (paddingTop + paddingBottom));
            int width = widthSize;
            int height = heightSize;

            // Width is the limiting side, or height is unknown, so height is derived from the
            // width. Otherwise width is derived from the height.
            if ((widthSize > 0) && ((heightSize <= 0) || (visWidth <= visHeight))) {
                if ((heightSize <= 0) || ((widthSize > 0) && (visHeight > visWidth))) {
                    height = paddingTop + paddingBottom + visWidth;
                }
            } else {
                width = paddingLeft + paddingRight + visHeight;
            }

            width = Math.min(Math.max(width, minW), maxW);
            height = Math.min(Math.max(height, minH), maxH);
            setMeasuredDimension(width, height);
        }
    }


    /**
     * Derives all geometry from the current size and padding. It must run before onDraw, because
     * paint is created here and onDraw uses it without a null check.
     */
    private void computeLayout() {
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        contentWidth = Math.max(0, getWidth() - (paddingLeft + paddingRight));
        contentHeight = Math.max(0, getHeight() - (paddingTop + paddingBottom));
        diameter = Math.min(contentWidth, contentHeight);
        centerX = contentWidth / 2 + paddingLeft;
        centerY = contentHeight / 2 + paddingTop;
        // The layout is scaled in 1/14ths of the smaller content side. Example: a diameter of 280
        // px gives a unitSize and tick label text size of 20 px.
        unitSize = (diameter / 14);

        paint = new Paint();
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(unitSize);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(pickTypeface(Typeface.BOLD));
        paint.setShadowLayer(1, 0, 1, Color.WHITE);

        float gap = unitSize / 2.5f;
        labelWidth = Math.max(
                Math.max(
                        paint.measureText("1"),
                        paint.measureText(String.valueOf(CHECK_MARK))
                ),
                paint.measureText(String.valueOf(CROSS_MARK))
        );
        labelSize = unitSize;

        // Leaves room for one label plus a gap on each side, so the outer tick labels are not
        // clipped.
        ringSize = Math.min(
                contentWidth - (2 * (labelWidth + gap)),
                contentHeight - (2 * (labelSize + gap))
        );

        radius = ringSize / 2;
        innerRadius = radius * 0.60f;
        // The thumb runs midway through the ring. Example: radius 100 gives innerRadius 60 and
        // trackRadius 80.
        trackRadius = (radius + innerRadius) / 2;

        tickLabelRadiusX = radius + gap;
        tickLabelRadiusY = gap + radius + (labelSize / 2);

        // The thumb is slightly wider than the ring's band. Example: (100-60)/2*1.1 = 22.
        thumbRadius = ((radius - innerRadius) / 2) * 1.1f;
        arcLeft = centerX - radius;
        arcRight = centerX + radius;
        arcTop = centerY - radius;
        arcBottom = centerY + radius;
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        float thumbX = centerX;
        float thumbY = centerY;
        if (isDurationUnset()) {
            // draw the 'G' background with the thumb to the left of the hint text
            slideBackground.setBounds((int)arcLeft, (int)arcTop, (int)(arcRight + 0.5f), (int)(arcBottom + 0.5f));
            slideBackground.draw(canvas);

            float fontSize = ringSize / 16;
            paint.setTextSize(fontSize);
            paint.setTextAlign(Align.CENTER);
            paint.setColor(Color.rgb(0xff, 0xff, 0xff));
            paint.setTypeface(pickTypeface(Typeface.NORMAL));
            drawShadowText(canvas, centerX + (radius + thumbRadius * 0.75f) / 2, centerY + fontSize / 2.65f, paint, getResources().getString(R.string.briroto_timer_slide_to_set));
            thumbX += dragFraction * trackRadius;
        } else {
            // draw the GTimerView's 'C' logo, set sweep angle, and fill in the sweep angle with another image
            final Path path = new Path();
            // The clip wedge starts at the center. Its first edge points right and slightly
            // upward, so the fill starts cleanly at angle 0 before the arc sweeps clockwise.
            path.moveTo(centerX, centerY);
            path.lineTo(centerX + radius * 1.1f, centerY - ringSize / 4);
            // Path.arcTo takes degrees, while angle is stored in radians.
            final float sweepAngle = (float) ((angle * 180) / Math.PI);
            path.arcTo(
                    new RectF(arcLeft - 1, arcTop - 1, arcRight + 1, arcBottom + 1),
                    0.0f,
                    sweepAngle
            );

            arcBackground.setBounds((int)arcLeft, (int)arcTop, (int)(arcRight + 0.5f), (int)(arcBottom + 0.5f));
            arcBackground.draw(canvas);
            // Only the clip is saved, so restore() removes the wedge clip before the thumb and
            // ticks are drawn.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            try {
                canvas.clipPath(path);
                arcFill.setBounds((int)arcLeft, (int)arcTop, (int)(arcRight + 0.5f), (int)(arcBottom + 0.5f));
                arcFill.draw(canvas);
            } catch (Exception exception) {
                // the fill is skipped if clipping or drawing fails
            }
            canvas.restore();

            // draw the GTimerView's duration text and label
            int duration_minutes = (int) ((duration + 59999L) / MILLIS_PER_MINUTE);
            int hours = duration_minutes / 60;
            int minutes = duration_minutes % 60;
            float fontSize;
            float labelSize;

            paint.setTextAlign(Align.CENTER);
            paint.setColor(Color.rgb(0x37, 0x37, 0x37));

            String valuetext = null;
            int resId = 0;
            // Whole hours and whole minutes use a big number over a unit label. Mixed hours and
            // minutes use compact h:mm text without a label.
            if (hours > 0) {
                if (minutes > 0) {
                    fontSize = ringSize / 4.5f;

                    // we have at least one hour and some number of minutes, so draw
                    // the time in '[h]:[mm]'
                    paint.setTextSize(fontSize);
                    drawShadowText(canvas,
                            centerX,
                            centerY + fontSize / 2.65f,
                            paint,
                            String.format("%d:%02d", hours, minutes)
                    );
                } else {
                    resId = (1 == hours) ?
                            R.string.briroto_timer_hour :
                            R.string.briroto_timer_hours;
                    valuetext = String.valueOf(hours);
                }
            } else if (minutes > 0) {
                resId = (1 == minutes) ?
                        R.string.briroto_timer_minute :
                        R.string.briroto_timer_minutes;
                valuetext = String.valueOf(minutes);
            } else if (modifyMode) {
                valuetext = String.valueOf(CROSS_MARK);
                resId = R.string.briroto_timer_expire_now;
            } else {
                valuetext = String.valueOf(CHECK_MARK);
                resId = R.string.briroto_timer_check_in;
            }

            if (resId > 0) {
                fontSize = ringSize / 3.5f;
                labelSize = ringSize / 14;

                float totalHeight = fontSize + labelSize;

                // draw the number
                final float xOffset = 0.15f;
                paint.setTextSize(fontSize);
                drawShadowText(
                        canvas,
                        centerX,
                        centerY - (totalHeight / 2) + fontSize - (xOffset * fontSize),
                        paint,
                        String.valueOf(valuetext)
                );

                // draw the label
                final float labelOffset = 0.10f;
                paint.setColor(Color.rgb(0x33, 0x33, 0x33));
                paint.setTypeface(pickTypeface(Typeface.NORMAL));
                paint.setTextSize(labelSize);
                drawShadowText(canvas,
                    centerX,
                    centerY + (totalHeight / 2) - (labelOffset * fontSize),
                    paint,
                    getResources().getString(resId)
                );
            }

            thumbX = centerX + trackRadius * (float) (Math.cos(angle));
            thumbY = centerY + trackRadius * (float) (Math.sin(angle));
        }

        // Draw thumb on top.
        thumbDrawable.setBounds(
                (int)(thumbX - thumbRadius),
                (int)(thumbY - thumbRadius),
                (int)(thumbX + thumbRadius + 0.5f),
                (int)(thumbY + thumbRadius + 0.5f)
        );
        thumbDrawable.draw(canvas);

        // draw  all the ticks
        paint.setTypeface(pickTypeface(Typeface.BOLD));
        paint.setTextSize(unitSize);
        // Only fixed ticks get labels. Hours are shown for 60 minutes and above, and minutes below
        // that. The zero tick shows a cross in modify mode and a check otherwise.
        for(TimerState tick : ticks) {
            if (tick.isFixed) {
                float textX = centerX + tickLabelRadiusX * (float) (Math.cos(tick.timeValue));
                float textY = centerY + tickLabelRadiusY * (float) (Math.sin(tick.timeValue));
                textY += unitSize / 2.65f;
                String text;
                if (tick.duration > 0) {
                    int hours = (int) (tick.duration / MILLIS_PER_HOUR);
                    int minutes = (int) (tick.duration / MILLIS_PER_MINUTE) % 60;
                    text = (hours > 0) ? String.valueOf(hours) : String.valueOf(minutes);
                } else {
                    text = String.valueOf(modifyMode ? CROSS_MARK : CHECK_MARK);
                }
                // Ticks up to the current duration take the highlight color. With an unset
                // duration (-1), none are highlighted.
                paint.setColor((tick.duration <= duration) ? tickColor : Color.rgb(0xba, 0xba, 0xba));
                // Labels left of the center are right-aligned and vice versa, so text grows away
                // from the ring.
                paint.setTextAlign((centerX - textX > 1) ? Align.RIGHT : ((textX - centerX > 1) ? Align.LEFT : Align.CENTER));
                drawShadowText(canvas, textX, textY, paint, text);
            }
        }
    }


    /**
     * Draws the text twice, with a dark shadow above and a light one below, for an embossed look.
     * The radius grows with the text size up to 1 px.
     */
    void drawShadowText( Canvas canvas, float x, float y, Paint paint, String text ) {
        float shadow_radius = Math.min(paint.getTextSize() / 32, 1);
        paint.setShadowLayer(shadow_radius, 0, -shadow_radius, Color.rgb( 0x6d, 0x6d, 0x6d ));
        canvas.drawText(text, x, y, paint);
        paint.setShadowLayer(shadow_radius, 0, shadow_radius, Color.rgb( 0xfc, 0xfc, 0xfc ));
        canvas.drawText(text, x, y, paint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (isClickable()) {
            final int action = MotionEventCompat.getActionMasked(event);
            // While the detector consumes the gesture, every ancestor is asked not to intercept,
            // so scrolling parents don't steal the drag.
            if (gestureDetector.onTouchEvent(event)) {
                ViewParent parent = getParent();
                while (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    parent = parent.getParent();
                }
                result = true;
            } else if ((MotionEvent.ACTION_CANCEL == action) || (MotionEvent.ACTION_UP == action)) {
                // On release, the duration snaps to the nearest tick and the one-time user-action
                // listener fires. The listener is cleared before the call, so it can register a
                // new one.
                if (!isDurationUnset()) {
                    TimerState state = tickForAngle(angle);
                    if (null != state) {
                        modifyExpireTime = 0;
                        if (applyDuration(state.duration, true)) {
                            invalidate();
                        }

                        if (modifying) {
                            if (null != userActionListener) {
                                UserActionListener save = userActionListener;
                                userActionListener = null;
                                save.onUserActionComplete(this);
                            }
                            modifying = false;
                        }
                    }
                } else if (0.0 != dragFraction) {
                    dragFraction = 0.0f;
                    invalidate();
                }
                result = true;
            } else {
                result = true;
            }
        }

        return result;
    }


    /**
     * Handles the unset-state slide. Only touches within a band from the center out to the track
     * radius count. The thumb position is kept as a 0..1 fraction of the track.
     */
    final boolean handleDrag(float x, float y) {
        boolean changed = false;

        RectF rect = new RectF(
                centerX - thumbRadius * 1.2f,
                centerY - thumbRadius * 1.2f,
                centerX + trackRadius + thumbRadius * 1.2f,
                centerY + thumbRadius * 1.2f
        );

        boolean result = rect.contains(x, y);
        if (result)
        {
            float threshold = centerX + trackRadius;
            if (x < centerX){
                x = centerX;
            } else if (x > threshold) {
                x = threshold;
            }

            float fraction = (x - centerX) / trackRadius;
            if (dragFraction != fraction) {
                dragFraction = fraction;
                changed = true;
            }

            // Reaching the track end sets the duration to the first tick (0 ms), which leaves the
            // unset state.
            if (x >= threshold) {
                // drag completed, so apply the drag time
                resetModifyTime();
                modifying = true;
                changed |= applyDuration(ticks.firstElement().duration, true);
            }

            if (changed) {
                invalidate();
            }
        }

        return result;
    }


    /**
     * Moves the thumb to the touched angle. The touch must land between the inner dead zone and
     * just outside the ring. The dead zone shrinks to a third of innerRadius on "up" events.
     * Otherwise returns false.
     */
    final boolean handleTap(float x, float y, boolean up, boolean upDown) {
        double length = Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
        boolean result;
        if ((length < (up ? (innerRadius / 3) : innerRadius)) || (length > (diameter / 1.8f))) {
            result = false;
        } else {
            double newAngle = Math.atan2(y - centerY, x - centerX);

            while (newAngle > (2 * Math.PI)) {
                newAngle -= (2 * Math.PI);
            }

            while (newAngle < 0) {
                newAngle += (2 * Math.PI);
            }

            // the gap past the last tick snaps to the nearer end
            if (newAngle >= 5.890486225480862) {
                newAngle = ticks.firstElement().timeValue;
            } else if (newAngle > ticks.lastElement().timeValue) {
                newAngle = ticks.lastElement().timeValue;
            }

            final double angleThreshold = 0.7853981852531433;
            final double wrapThreshold = 4.71238899230957;
            // During a continuous drag the thumb may not wrap across the gap. A touch beyond
            // 3*pi/2 while near the start pins to 0, and vice versa.
            if (!upDown) {
                if ((angle < angleThreshold) && (newAngle > wrapThreshold)) {
                    // don't jump from near the start across to the end of the arc
                    newAngle = ticks.firstElement().timeValue;
                } else if ((angle > wrapThreshold) && (newAngle < angleThreshold)) {
                    // don't jump from near the end across to the start of the arc
                    newAngle = ticks.lastElement().timeValue;
                }
            }

            boolean changed = false;
            if (angle != newAngle) {
                changed = true;
                angle = newAngle;
            }

            modifyExpireTime = 0;
            modifying = true;

            TimerState state = tickForAngle(angle);
            // Uses a non-short-circuit OR, so applyDuration always runs. The angle stays where the
            // finger is instead of snapping to the tick, with the duration taken from the nearest
            // tick.
            if (applyDuration(state.duration, false) | changed) {
                invalidate();
            }

            result = true;
        }

        return result;
    }


    /**
     * In modify mode, recomputes the remaining duration from the fixed expire time, clamping a
     * past expire time to 0. Otherwise it only reports the moving now-plus-duration expire time.
     */
    final void syncModifyTime() {
        if (hasModifyTime()) {
            final long now = getTime();
            // The cast to int overflows for remaining times beyond about 24.8 days. Times up to
            // 240 minutes fit well within range, and applyDuration clamps to that anyway.
            int duration = (modifyExpireTime > now) ? (int)(modifyExpireTime - now) : 0;
            if (applyDuration(duration, true)) {
                invalidate();
            }
        } else {
            notifyExpireTimeChanged();
        }
    }
}

/*
 * A circular countdown made of a grey disc, a shadowed light ring, a progress arc that shrinks
 * from a full circle to nothing, and the remaining seconds in the middle. configure must run first
 * to create the paints, and the first size change must set arcBounds; until both happen, onDraw
 * draws nothing. start resets the count and runs it: while running, onDraw works out progress from
 * wall-clock time and invalidates itself each frame, and when the time is up it stops and calls
 * the FinishListener. reset restores the full count without running.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

public class CountdownText extends View {

	static {
		Paint measurePaint = new Paint();
		measurePaint.setAntiAlias(true);
		measurePaint.measureText("H");
	}

	private Paint textPaint = null;
	private Paint fillPaint = null;
	private Paint progressPaint = null;
	private Paint ringPaint = null;
	private Paint shadowPaint = null;
	/**
	 * The bounds are inset by half the stroke width plus 2 px, so the widened shadow stroke stays
	 * inside the view.
	 */
	private RectF arcBounds = null;

	/**
	 * Height of "10" at the timer text size, used to lower the baseline so the digits appear
	 * vertically centred.
	 */
	private float textHeight;
	// animation
	private boolean running = false;
	private int totalSeconds;
	private int viewWidth = -1;
	private int viewHeight = -1;
	private int strokeWidth;
	private int durationMillis = 800;
	private float centerX;
	private float centerY;
	/**
	 * A value of 0 means the first running frame has not yet recorded its start time.
	 */
	private long startTime = 0;
	private long now;

	private int remainingSeconds;
	private FinishListener listener = null;
	/**
	 * Kept between frames so a stopped timer redraws its last arc; it starts at 360 and is 0 after
	 * finishing.
	 */
	private float sweepAngle = 360.0f;

	public CountdownText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CountdownText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CountdownText(Context context) {
		super(context);

	}

	public final void setListener(FinishListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds every paint and must be called before anything is drawn; the fill and ring colours
	 * are fixed, and progressColor colours the arc.
	 */
	public final void configure(int totalSeconds, int textColor, int arcColor, int progressColor, int duration) {
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xff808080);

		// Prepare paint for the progress arc
		strokeWidth = getResources().getDimensionPixelSize(R.dimen.timer_stroke_width);

		progressPaint = new Paint();
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeJoin(Paint.Join.MITER);

		progressPaint.setStrokeMiter((float)(strokeWidth * 1.5));
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(progressColor);

		ringPaint = new Paint();
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setStrokeJoin(Paint.Join.MITER);
		ringPaint.setStrokeMiter((float)(strokeWidth * 1.5));
		ringPaint.setAntiAlias(true);
		ringPaint.setColor(0xfff9f9f9);

		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(strokeWidth + 2);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(0x80000000);

		final int textSize = getResources().getDimensionPixelSize(R.dimen.timer_text_size);
		// Prepare paint for the text
		textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xfff9f9f9);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);

		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		// measure text height to help with centering the label
		Rect bounds = new Rect();
		final String dummyMeasureString = "10";

		textPaint.getTextBounds(dummyMeasureString, 0, dummyMeasureString.length(), bounds);

		textHeight = bounds.height();

		// If onSizeChanged ran before any paint existed, it skipped updateCenter, so the centre is
		// computed here instead.
		if (viewWidth != -1) {
			updateCenter();
		}

		// These values come from the caller here; reset and start later derive durationMillis
		// from totalSeconds.
		this.totalSeconds = totalSeconds;
		this.remainingSeconds = totalSeconds;

		this.durationMillis = totalSeconds * 1000;

		invalidate();
	}

	public final void reset() {
		durationMillis = totalSeconds * 1000;
		remainingSeconds = totalSeconds;
		startTime = 0;
		running = false;

		invalidate();
	}

	public final void start() {
		durationMillis = totalSeconds * 1000;
		remainingSeconds = totalSeconds;
		startTime = 0;
		running = true;

		invalidate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		strokeWidth = getResources().getDimensionPixelSize(R.dimen.timer_stroke_width);
		// Integer division: for example, a stroke of 9 gives 4.
		float halfStrokeWidth = strokeWidth / 2;
		viewWidth = width;
		viewHeight = height;

		// Update values derived from size
		arcBounds = new RectF(halfStrokeWidth + 2, halfStrokeWidth + 2, width - (halfStrokeWidth + 2), height - (halfStrokeWidth + 2));
		if (textPaint != null) {
			updateCenter();
		}
		invalidate();
	}

	private void updateCenter() {
		centerX = viewWidth / 2;
		// Example: a height of 100 and a textHeight of 20 put the baseline at 60.
		centerY = viewHeight / 2 + textHeight / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (arcBounds == null || textPaint == null) {
			// not configured yet
			return;
		}

		// The disc radius comes from the height only, so in a wider view the disc stays centred
		// but does not fill the width.
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewHeight / 2 - strokeWidth, fillPaint);
		// The shadow, 2 px wider, is drawn first and the ring on top of it, leaving a dark edge.
		canvas.drawArc(arcBounds, 90, 360, false, shadowPaint);
		canvas.drawArc(arcBounds, 90, 360, false, ringPaint);

		// progress bar
		if (running) {
			now = System.currentTimeMillis();
			// The start time is stamped on the first frame after start rather than in start(), so
			// the countdown begins when drawing begins.
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
				sweepAngle = 360.0f;
			}

			if (now < (startTime + durationMillis)) {
				int elapsed = (int)(now - startTime);

				// Example: a duration of 10000 ms with 2500 ms elapsed gives a sweep of 270
				// degrees, drawn from the top (-90).
				sweepAngle = 360.0f - ((float)elapsed / (float)durationMillis) * 360.0f;

				canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);

				// elapsed / 1000 is integer division, so 2500 ms gives 2 and, with 10 total
				// seconds, the label shows 8.
				int elapsedSeconds = (int)Math.ceil(elapsed / 1000);

				remainingSeconds = (totalSeconds - elapsedSeconds);

				canvas.drawText(Integer.toString(remainingSeconds), centerX, centerY, textPaint);
			} else {
				// running is cleared before the listener is called, so the listener fires once per
				// run.
				running = false;

				if (listener != null) {
					listener.onFinish();
				}

				sweepAngle = 0;

				remainingSeconds = 0;
				canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);

				canvas.drawText(Integer.toString(0), centerX, centerY, textPaint);
			}

			// Invalidating every frame keeps the animation going; after finishing, one more frame
			// draws the stopped state.
			invalidate();

		} else {
			canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
			canvas.drawText(Integer.toString(remainingSeconds), centerX, centerY, textPaint);

		}
	}
}

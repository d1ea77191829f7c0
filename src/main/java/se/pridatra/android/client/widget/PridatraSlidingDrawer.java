/*
 * Implements a view group with two children, a handle and a content view, that slides along one
 * axis when the user drags, flings or taps the handle, or when the public methods are called.
 * Touches reach onInterceptTouchEvent first, which starts tracking on ACTION_DOWN. onTouchEvent
 * then moves the handle while dragging and, on release, passes the handle position and velocity to
 * animateSettle. animateSettle picks an acceleration sign and posts MSG_ANIMATE frames to handler,
 * and doAnimation integrates the motion until the handle passes the open offset or the closed
 * edge. openImmediately or closeImmediately then set the final state and notify listeners;
 * position, velocity, tracking, animating and opened are shared by all these paths.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import se.pridatra.android.client.Styleables;
import se.pridatra.android.client.util.device.DeviceFeatures;

/**
 * <p>SlidingDrawer hides content out of the screen and allows the user to drag a handle
 * to bring the content on screen. SlidingDrawer can be used vertically or horizontally.</p>
 *
 * <p>A special widget composed of two children views: the handle, that the users drags,
 * and the content, that the users see when the drawer is opened.</p>
 */
public class PridatraSlidingDrawer extends ViewGroup
{
	/**
	 * Used through maxAcceleration by animateTo as the starting velocity of an opening animation,
	 * not as an acceleration.
	 */
	private static final float MAXIMUM_ACCELERATION = 401.0f;

	private static final int MSG_ANIMATE = 1000;
	/**
	 * Integer division gives 16 ms between frames, so the real rate is slightly above 60 per
	 * second.
	 */
	private static final int ANIMATION_FRAME_DURATION = 1000 / 60;

	/**
	 * These values are in density-independent units; the constructor scales each one by screen
	 * density into the final fields below.
	 */
	private static final int SNAP_DISTANCE = 6;
	private static final int SLIDE_THRESHOLD = 100;
	private static final int MAX_VELOCITY = 150;
	private static final int FLING_SPEED = 200;
	private static final int ANIMATION_ACCELERATION = 2000;
	private static final int VELOCITY_UNITS = 1000;

	/**
	 * Sentinel positions for moveHandle that jump straight to the open or closed rest position
	 * instead of applying a relative, clamped move.
	 */
	private static final int EXPANDED_FULL_OPEN = -10001;
	private static final int COLLAPSED_FULL_CLOSED = -10002;

	private final int handleId;
	private final int contentId;

	private View handle;
	private View content;

	/**
	 * Scratch rectangle reused for hit tests and for invalidation bounds.
	 */
	private final Rect handleRect = new Rect();

	private final Rect invalidateRect = new Rect();

	private VelocityTracker velocityTracker;

	/**
	 * True from a touch down or beginDrag until animateSettle hands over to the animation;
	 * onLayout does nothing while it is set.
	 */
	private boolean tracking;
	private boolean canTrack = true;

	private final int maxVelocity;
	private final int flingSpeed;
	private final int snapDistance;

	boolean vertical;
	int margin;
	private boolean playSounds;
	private final int slideThreshold;
	private final int velocityUnits;
	private int contentPadding = 0;



	private boolean opened;
	boolean locked;
	boolean animating;

	/**
	 * Destination offset set by animateTo; when useTargetOffset is set, doAnimation copies it into
	 * offset and horizontal moveHandle clamps to it.
	 */
	int targetPosition;
	/**
	 * Distance from the touch point to the handle's leading edge at touch down, so the handle
	 * keeps the same grab point while dragged.
	 */
	private int touchOffset;
	/**
	 * Handle size cached from the last layout pass; used for the closed rest position and the
	 * settle thresholds.
	 */
	private int handleHeight;
	private int handleWidth;

	final Handler handler = new DrawerHandler( this );

	private final int animationAcceleration;
	private boolean pendingOpen = false;
	boolean useTargetOffset = false;

	long nextFrameTime;
	long lastFrameTime;
	float velocity;
	float acceleration;
	/**
	 * Animated leading edge of the handle in pixels along the drawer axis; larger values are
	 * further toward the closed side.
	 */
	float position;
	boolean opening = false;

	boolean animateEnabled;
	private int handleOffset;

	private float maxAcceleration = MAXIMUM_ACCELERATION;
	boolean openedByTap = false;
	boolean useHandleOffset = false;

	private Selectable scrollListener;
	private VoidListener openListener;
	private VoidCallback closeListener;

	/**
	 * Position of the handle when the drawer is opened.
	 */
	int offset;

	/**
	 * Advances the running animation by one frame.
	 */
	final void doAnimation()
	{
		// Integrates constant-acceleration motion over the real time since the last frame.
		// Example: v=0, a=2000, t=0.016 s gives position +0.256 px and velocity 32.
		if( animating )
		{
			long now = SystemClock.uptimeMillis();
			float t = ( now - lastFrameTime ) / 1000.0F;
			final float position = this.position;
			final float v = this.velocity;
			final float a = this.acceleration;
			this.position = position + v * t + 0.5F * a * t * t;
			this.velocity = t * a + v;
			lastFrameTime = now;

			// Reaching the far edge plus margin (one pixel of slack) ends the animation in the
			// closed state.
			if( this.position >= ( vertical ? getHeight() : getWidth() ) + margin - 1 )
			{
				animating = false;
				closeImmediately();
			}
			else if( this.position < offset )
			{
				// Passing the open offset ends the animation in the open state, and all
				// animation-mode flags are cleared before openImmediately runs.
				animating = false;
				opening = false;
				openedByTap = false;
				useHandleOffset = false;
				if( useTargetOffset )
				{
					offset = targetPosition;
					useTargetOffset = false;
				}
				openImmediately();
			}
			else
			{
				moveHandle( (int) this.position );
				// Frame times advance from the planned schedule rather than from now, so a late
				// frame does not shift later ones.
				nextFrameTime += ANIMATION_FRAME_DURATION;
				handler.sendMessageAtTime( handler.obtainMessage( MSG_ANIMATE ), nextFrameTime );
			}
		}
	}

	public PridatraSlidingDrawer(Context context, AttributeSet attrs,final int defStyle) {
		super( context, attrs, defStyle );

		// Attributes are read by index into the styleable array: 0 handle id, 1 content id, 2
		// orientation, 3 margin, 4 offset, 6 sound, 7 animation.
		TypedArray a = context.obtainStyledAttributes( attrs, Styleables.slidingDrawer, defStyle, 0 );

		// Orientation value 1, also the default, means vertical; any other value gives a
		// horizontal drawer.
		vertical = a.getInt( 2, 1 ) == 1;
		margin = (int) a.getDimension( 3, 0.0F );
		offset = (int) a.getDimension( 4, 0.0F );
		playSounds = a.getBoolean( 6, true );
		animateEnabled = a.getBoolean( 7, true );

		int handleId = a.getResourceId( 0, 0 );
		if( handleId == 0 )
			throw new IllegalArgumentException( "The handle attribute is required and must refer to a valid child." );

		int contentId = a.getResourceId( 1, 0 );
		if( contentId == 0 )
			throw new IllegalArgumentException( "The content attribute is required and must refer to a valid child." );

		if( handleId == contentId )
			throw new IllegalArgumentException( "The content and handle attributes must refer to different children." );

		this.handleId = handleId;
		this.contentId = contentId;

		// Scale the dimensions by screen density
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel; at density 1.5, SNAP_DISTANCE 6
		// becomes (int)9.5 = 9.
		snapDistance = (int) ( SNAP_DISTANCE * density + 0.5f );
		slideThreshold = (int) ( SLIDE_THRESHOLD * density + 0.5f );
		maxVelocity = (int) ( MAX_VELOCITY * density + 0.5f );
		flingSpeed = (int) ( FLING_SPEED * density + 0.5f );
		animationAcceleration = (int) ( ANIMATION_ACCELERATION * density + 0.5f );
		velocityUnits = (int) ( VELOCITY_UNITS * density + 0.5f );

		a.recycle();

		setAlwaysDrawnWithCacheEnabled( false );
	}


	public PridatraSlidingDrawer(Context context, AttributeSet attrs) {
		this( context, attrs, 0 );
	}

	/** {@inheritDoc} */
	@Override
	protected void onFinishInflate() {

		handle = findViewById( handleId );
		if( handle == null )
			throw new IllegalArgumentException( "The handle attribute is must refer to an existing child." );
		// Content starts hidden, so a freshly inflated drawer is drawn closed until opened is set.
		handle.setOnClickListener( new DrawerClickListener(this) );

		content = findViewById( contentId );
		if( content == null )
			throw new IllegalArgumentException( "The content attribute is must refer to an existing child." );
		content.setVisibility( GONE );
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecMode = MeasureSpec.getMode( widthMeasureSpec );
		int widthSpecSize = MeasureSpec.getSize( widthMeasureSpec );

		int heightSpecMode = MeasureSpec.getMode( heightMeasureSpec );
		int heightSpecSize = MeasureSpec.getSize( heightMeasureSpec );

		// Both dimensions must be bounded, because the content size is derived by subtracting from
		// the given spec sizes.
		if( widthSpecMode == MeasureSpec.UNSPECIFIED ||
				heightSpecMode == MeasureSpec.UNSPECIFIED ) {
			throw new RuntimeException( "SlidingDrawer cannot have UNSPECIFIED dimensions" );
		}

		final View handle = this.handle;
		measureChild( handle, widthMeasureSpec, heightMeasureSpec );

		if( vertical )
		{
			// Content fills what is left after the handle and the open offset; e.g. height 800,
			// handle 50, offset 100 gives 650.
			int height = heightSpecSize - handle.getMeasuredHeight() - offset;
			content.measure( MeasureSpec.makeMeasureSpec( widthSpecSize,
					MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
		}
		else
		{
			int width = widthSpecSize - handle.getMeasuredWidth() - offset;
			content.measure( MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ),
					MeasureSpec.makeMeasureSpec( heightSpecSize, MeasureSpec.EXACTLY ) );
		}

		setMeasuredDimension( widthSpecSize, heightSpecSize );
	}

	/** {@inheritDoc} */
	@Override
	protected void dispatchDraw(Canvas canvas) {

		final long drawingTime = getDrawingTime();
		final View handle = this.handle;
		final View content = this.content;
		final boolean vertical = this.vertical;

		// The handle is drawn with an extra translation on the canvas, applied only while it is
		// drawn and undone by restore.
		canvas.save();
		canvas.translate(
				vertical ? 0 : content.getRight() - handle.getRight(),
				vertical ? handle.getTop() - offset : 0
		);
		drawChild( canvas, handle, drawingTime );
		canvas.restore();

		// While dragging or animating, the content is drawn beside the handle instead of at its
		// laid-out place, so it moves along with the handle.
		if( tracking || animating )
		{

			// A drawing cache exists only if prepareContent built one; without it the content view
			// is drawn directly with a translation.
			final Bitmap cache = content.getDrawingCache();
			if( cache != null )
			{
				if(vertical)
					canvas.drawBitmap(cache, 0, handle.getBottom(), null);
				else
					canvas.drawBitmap(cache, handle.getRight(), 0, null);
			}
			else
			{
				canvas.save();

				int offsetDelta = handle.getLeft() - offset;
				// With useHandleOffset set by animateTo, a handle still sitting at offset shifts
				// the content by the pending offset change instead of zero.
				if( useHandleOffset && offsetDelta == 0 )
					offsetDelta = handleOffset;

				canvas.translate(
						vertical ? 0 : offsetDelta,
						vertical ? handle.getTop() - offset : 0
				);
				drawChild( canvas, content, drawingTime );
				canvas.restore();
			}
		}
		else if( opened )
			drawChild( canvas, content, drawingTime );
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom)
	{
		// Layout would put the handle back at its rest position, so it is skipped during a drag to
		// keep the handle under the finger.
		if( !tracking )
		{

			final int width = right - left;
			final int height = bottom - top;

			final View handle = this.handle;

			int handleWidth = handle.getMeasuredWidth();
			int handleHeight = handle.getMeasuredHeight();

			int handleLeft;
			int handleTop;

			final View content = this.content;
			if( vertical )
			{
				handleLeft = ( width - handleWidth ) / 2;
				// When closed, the handle sits at the far edge and a positive margin pushes it
				// partly past the edge.
				if( opened )
					handleTop = offset;
				else
					handleTop = height - handleHeight + margin;

				content.layout( 0, offset + handleHeight, content.getMeasuredWidth(),
						offset + handleHeight + content.getMeasuredHeight() );
			}
			else
			{
				// contentPadding only affects the horizontal orientation and is added to the
				// centred handle top.
				handleTop = ( height - handleHeight ) / 2 + contentPadding;
				if( opened )
					handleLeft = offset;
				else
					handleLeft = width - handleWidth + margin;

				content.layout( offset + handleWidth, 0, offset + handleWidth + content.getMeasuredWidth(),
						content.getMeasuredHeight() );
			}

			handle.layout( handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight );
			// Keeps the handle size for moveHandle, animateSettle and the snap test in
			// onTouchEvent.
			this.handleHeight = handle.getHeight();
			this.handleWidth = handle.getWidth();
		}
	}

	/**
	 * Sets the offset.
	 * @param offset Offset to set to.
	 */
	public final void setOffset(int offset) {

		this.offset = offset;
		// The new offset takes effect at the next layout, which repositions the handle and
		// content.
		requestLayout();
	}

	/**
	 * Animates the open or close to the given offset.
	 * @param offset Offset to animate to
	 */
	public final void animateTo(int offset)
	{
		// handleOffset records how far the offset moves, for dispatchDraw to use while the handle
		// still sits at the old offset.
		targetPosition = offset;
		handleOffset = this.offset - offset;
		prepareContent();
		final Selectable scrollListener = this.scrollListener;
		// A smaller target lies toward the open side, so this branch animates toward it with a
		// strongly negative starting velocity.
		if( targetPosition < this.offset )
		{
			opening = true;
			useHandleOffset = true;
			beginDrag( this.offset );
			animateSettle( this.offset, -maxAcceleration, false );
			// offset is replaced only after the animation is set up from the old one, so
			// doAnimation's stop test compares against the new target.
			this.offset = targetPosition;
		} else
		{
			// Moving to a larger or equal offset starts with a small positive velocity of 50.
			openedByTap = true;
			opening = this.offset >= targetPosition;
			beginDrag( this.offset );
			animateSettle( this.offset, 50.0F, false );
			this.offset = targetPosition;
		}
		sendAccessibilityEvent( AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED );
	}

	/** {@inheritDoc} */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{

		boolean allowInterception = false;

		// A locked drawer never intercepts, so touches go to the children.
		if( !locked )
		{
			final int action = event.getAction();
			final float x = event.getX();
			final float y = event.getY();

			final Rect frame = handleRect;
			final View handle = this.handle;
			handle.getHitRect( frame );

			final boolean hitHandle = frame.contains( (int) x, (int) y ) ;

			content.getHitRect( frame );
			final boolean closedOrHitContent = !opened ||
					frame.contains( (int) x, (int) y );

			// A touch that misses the handle while the drawer is closed or lands on the content is
			// only taken when it falls within 10 px of the right edge.
			if( closedOrHitContent && !tracking && !hitHandle )
			{
				final boolean hitTab = x <= getRight() && x >= getRight() - 10;
				if( !hitTab )
					return allowInterception;
			}

			if( action == MotionEvent.ACTION_DOWN )
			{
				// On touch down, tracking starts, content is prepared for drawing while moving,
				// and the drag begins from the handle's current leading edge.
				tracking = true;
				handle.setPressed(true);
				prepareContent();

				final Selectable scrollListener = this.scrollListener;

				if( vertical )
				{
					final int top = this.handle.getTop();
					touchOffset = (int) y - top;
					beginDrag(top);
				}
				else
				{
					final int left = this.handle.getLeft();
					touchOffset = (int) x - left;
					beginDrag(left);
				}

				velocityTracker.addMovement(event);
			}
			// Any other event that passes the hit checks is also intercepted, so later moves reach
			// onTouchEvent.
			allowInterception = true;
		}

		return allowInterception;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A locked drawer consumes every touch without moving.
		if(!locked)
		{
			if(tracking)
			{
				velocityTracker.addMovement( event );
				final int action = event.getAction();

				switch( action ) {
					case MotionEvent.ACTION_MOVE:
						final int position = vertical ? (int) event.getY() : (int) event.getX();
						// Subtracting touchOffset keeps the handle's leading edge at the same
						// distance from the finger as at touch down.
						moveHandle( position - touchOffset );
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						final VelocityTracker velocityTracker = this.velocityTracker;
						// Velocity is measured in units of velocityUnits milliseconds, a
						// density-scaled value, so the thresholds below are compared in matching
						// scaled units.
						velocityTracker.computeCurrentVelocity( velocityUnits );

						float yVelocity = velocityTracker.getYVelocity();
						float xVelocity = velocityTracker.getXVelocity();
						boolean negative;

						final boolean vertical = this.vertical;

						// The cross-axis speed is made positive and capped at maxVelocity, and the
						// sign of the main-axis speed decides the direction.
						if( vertical ) {
							negative = yVelocity < 0;
							if( xVelocity < 0 ) {
								xVelocity = -xVelocity;
							}
							if( xVelocity > maxVelocity ) {
								xVelocity = maxVelocity;
							}
						} else {
							negative = xVelocity < 0;
							if( yVelocity < 0 ) {
								yVelocity = -yVelocity;
							}
							if( yVelocity > maxVelocity ) {
								yVelocity = maxVelocity;
							}
						}

						// The combined speed is the vector length. Example: vertical, y -300, x
						// 400, cap 150 gives hypot(150, 300) = 335.4, made negative to -335.4.
						float velocityF = (float) Math.hypot( xVelocity, yVelocity );

						if( negative ) {
							velocityF = -velocityF;
						}

						final View handle = this.handle;
						final int top = handle.getTop();
						final int left = handle.getLeft();

						// A slow release close to the handle's current rest position counts as a
						// tap that toggles the drawer; any other release settles by position and
						// velocity.
						if( Math.abs( velocityF ) < slideThreshold ) {

							if( vertical ?
									opened && top < offset + snapDistance ||
											!opened && top > getBottom() - getTop() - handleHeight + margin - snapDistance :

									opened && left < offset + snapDistance ||
											!opened && left > getRight() - getLeft() - handleWidth + margin - snapDistance ) {

								if( playSounds )
								{
									// With sound on, a tap plays a sound effect and runs a full
									// open or close animation; with sound off it only settles from
									// where it is.
									playSoundEffect(0);

									if( opened )
										animateCloseAt( vertical ? top : left );
									else
										animateOpenFrom( vertical ? top : left );
								}
								else
								{
									animateSettle( vertical ? top : left, velocityF, false );
								}
							} else {
								animateSettle( vertical ? top : left, velocityF, false );
							}

						} else {
							animateSettle( vertical ? top : left, velocityF, false );
						}
					}
					break;
				}
			}

			// The event is consumed while dragging or animating; otherwise the base view handles
			// it.
			return tracking || animating || super.onTouchEvent( event );
		}
		else
		{
			return true;
		}
	}

	/**
	 * Passing true to animateSettle makes an opened drawer close whatever the velocity.
	 */
	private void animateCloseAt(final int position) {
		beginDrag( position );
		animateSettle( position, animationAcceleration, true );
	}

	/**
	 * Passing true makes a closed drawer open, because the forced flag sends it down the
	 * negative-acceleration branch.
	 */
	private void animateOpenFrom(final int position) {
		beginDrag( position );
		animateSettle( position, -animationAcceleration, true );
	}

	private void animateSettle(int position, float velocity, boolean openingOrClosing) {
		this.position = position;
		this.velocity = velocity;

		// When open, positive acceleration closes: the forced flag, a fast fling toward closed, or
		// being past handle size plus offset without a fast fling back all choose closing.
		if(opened) {
			if( openingOrClosing || velocity > flingSpeed ||
					position > ( vertical ? handleHeight : handleWidth ) + offset
							&& velocity > -flingSpeed ) {
				acceleration = animationAcceleration;
				// Velocity against the chosen direction is dropped to zero so the handle does not
				// first move the wrong way.
				if( velocity < 0 )
					this.velocity = 0;
			} else {
				acceleration = -animationAcceleration;
				if( velocity > 0 )
					this.velocity = 0;
			}
		} else {
			// When closed, the handle returns to closed if flung fast that way or left past half
			// the view without a fast fling back. Example: height 800, position 300, velocity -50
			// gives opening.
			if( !openingOrClosing
					&& ( velocity > flingSpeed
					|| position > ( vertical ? getHeight() / 2 : getWidth() / 2 ) && velocity > -flingSpeed )
					) {
				acceleration = animationAcceleration;
				if( velocity < 0 ) {
					this.velocity = 0;
				}
			} else {
				acceleration = -animationAcceleration;
				if( velocity > 0 ) {
					this.velocity = 0;
				}
			}
		}

		long now = SystemClock.uptimeMillis();
		lastFrameTime = now;
		nextFrameTime = now + ANIMATION_FRAME_DURATION;

		animating = true;
		// Pending frame messages are removed first so only one chain of MSG_ANIMATE frames runs at
		// a time.
		handler.removeMessages( MSG_ANIMATE );
		handler.sendMessageAtTime( handler.obtainMessage( MSG_ANIMATE ), nextFrameTime );

		handle.setPressed( false );
		// The drag is over once settling starts, which lets onLayout run again.
		tracking = false;

		final Selectable scrollListener = this.scrollListener;

		if( velocityTracker != null ) {
			velocityTracker.recycle();
			velocityTracker = null;
		}

	}

	/**
	 * Starts a drag or animation from a position; each call obtains a new VelocityTracker.
	 */
	private void beginDrag(int position) {
		tracking = true;
		velocityTracker = VelocityTracker.obtain();

		// A closed drawer jumps to its closed rest position and is marked animating with fresh
		// timestamps, but no frame is posted here; animateSettle posts it.
		if( !opened ) {
			acceleration = animationAcceleration;
			velocity = flingSpeed;
			this.position = margin + ( vertical ? getHeight() - handleHeight : getWidth() - handleWidth );
			moveHandle( (int) this.position );

			animating = true;
			handler.removeMessages( MSG_ANIMATE );

			long now = SystemClock.uptimeMillis();
			lastFrameTime = now;
			nextFrameTime = now + ANIMATION_FRAME_DURATION;
			animating = true;
		} else {
			// An open drawer stops any running animation and moves the handle to the given
			// position.
			if( animating ) {
				animating = false;
				handler.removeMessages( MSG_ANIMATE );
			}

			moveHandle( position );
		}
	}

	@SuppressWarnings("ConstantConditions")
	final void moveHandle(int position)
	{
		final View handle = this.handle;

		if(vertical) {
			// The sentinel values skip clamping and place the handle exactly at the open offset or
			// the closed edge.
			if(position == EXPANDED_FULL_OPEN) {
				handle.offsetTopAndBottom(offset - handle.getTop());
				invalidate();
			}
			else if( position == COLLAPSED_FULL_CLOSED ) {
				handle.offsetTopAndBottom( ( margin + getBottom() - getTop() - handleHeight ) - handle.getTop() );
				invalidate();
			}
			else {
				final int top = handle.getTop();
				int deltaY = position - top;
				// Moves are clamped between offset and the closed edge. Example: offset 100, top
				// 400, position 50 gives deltaY -300, landing at 100.
				if( position < offset ) {
					deltaY = offset - top;
				} else if( deltaY > margin + getBottom() - getTop() - handleHeight - top ) {
					deltaY = margin + getBottom() - getTop() - handleHeight - top;
				}

				handle.offsetTopAndBottom(deltaY);

				// Invalidate the whole region
				final Rect frame = handleRect;
				final Rect region = invalidateRect;
				handle.getHitRect( frame );
				region.set( frame );
				// The redraw area covers the new and old handle bounds plus the content-sized
				// strip after the old position, which the content sweeps through.
				region.union( frame.left, frame.top - deltaY,
						frame.right, frame.bottom - deltaY );
				region.union( 0, frame.bottom - deltaY,
						getWidth(), frame.bottom - deltaY + content.getHeight() );

				invalidate( region );
			}
		} else {
			if(position == EXPANDED_FULL_OPEN)
			{
				handle.offsetLeftAndRight(offset - handle.getLeft());
				invalidate();
			}
			else if(position == COLLAPSED_FULL_CLOSED)
			{
				handle.offsetLeftAndRight(
						( margin + getRight() - getLeft() - handleWidth ) - handle.getLeft() );
				invalidate();
			}
			else
			{
				final int left = handle.getLeft();
				int deltaX = position - left;

				// For horizontal moves during animateTo, the lower bound is the target rather than
				// the current offset.
				int minPos = useTargetOffset ?
						targetPosition : offset;

				if(position < minPos)
					deltaX = minPos - left;

				else if( deltaX > margin + getRight() - getLeft() - handleWidth - left )
					deltaX = margin + getRight() - getLeft() - handleWidth - left;

				handle.offsetLeftAndRight(deltaX);

				// Invalidate the whole region
				final Rect frame = handleRect;
				final Rect region = invalidateRect;
				handle.getHitRect( frame );
				region.set( frame );
				region.union( frame.left - deltaX, frame.top, frame.right - deltaX, frame.bottom );
				region.union( frame.right - deltaX, 0, frame.right - deltaX + content.getWidth(), getHeight() );

				invalidate( region );
			}
		}
	}

	private void prepareContent()
	{
		// Work is skipped while animating so an animation in progress keeps its current content
		// drawing.
		if(!animating)
		{
			final View content = this.content;
			// Content is measured and laid out at its open position only when it has a layout
			// pending, matching onMeasure and onLayout.
			if( content.isLayoutRequested() )
			{
				if( vertical )
				{
					final int handleHeight = this.handleHeight;
					int height = getBottom() - getTop() - handleHeight - offset;
					content.measure(
							MeasureSpec.makeMeasureSpec( getRight() - getLeft(), MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
					content.layout( 0, offset + handleHeight, content.getMeasuredWidth(), handleHeight + offset + content.getMeasuredHeight() );
				}
				else
				{
					final int handleWidth = handle.getWidth();
					int width = getRight() - getLeft() - handleWidth - offset;
					content.measure(
							MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec( getBottom() - getTop(), MeasureSpec.EXACTLY ) );
					content.layout( handleWidth + offset, 0, handleWidth + offset + content.getMeasuredWidth(), content.getMeasuredHeight() );
				}
			}
			// Running pre-draw listeners lets the content update itself before it is drawn or
			// cached.
			content.getViewTreeObserver().dispatchOnPreDraw();
			if( DeviceFeatures.useDrawingCache && !content.isHardwareAccelerated() )
			{
				content.buildDrawingCache();
			}

			// Content stays GONE while moving; dispatchDraw draws it by hand beside the handle
			// until openImmediately shows it.
			content.setVisibility( GONE );
		}
	}

	/**
	 * Toggles the drawer open and close.
	 */
	public final void toggle()
	{
		// Jumps without animation; the layout request then places handle and content at the new
		// rest positions.
		if( !opened )
			openImmediately();
		else
			closeImmediately();
		invalidate();
		requestLayout();
	}

	/**
	 * Toggles the drawer open and close with an animation.
	 */
	public final void toggleAnimated()
	{
		if( !opened )
		{
			prepareContent();
			final Selectable scrollListener = this.scrollListener;
			// Opening animates from wherever the handle currently is and announces the state
			// change for accessibility.
			animateOpenFrom( vertical ? handle.getTop() : handle.getLeft() );
			sendAccessibilityEvent( AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED );
		}
		else
			animateClose();
	}

	/** Opens the drawer immediately. */
	public final void open() {
		openImmediately();
		invalidate();
		requestLayout();
	}

	/** Closes the drawer immediately. */
	public final void close() {
		closeImmediately();
		invalidate();
		requestLayout();
	}

	/**
	 * Closes the drawer with an animation.
	 */
	public final void animateClose()
	{
		prepareContent();
		final Selectable scrollListener = this.scrollListener;
		// Closing animates from the handle's current position; unlike opening, no accessibility
		// event is sent.
		animateCloseAt( vertical ? handle.getTop() : handle.getLeft() );
	}

	/** {@inheritDoc} */
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent( event );
		// Accessibility services see this class name rather than the base view group's.
		event.setClassName( PridatraSlidingDrawer.class.getName() );
	}

	/** {@inheritDoc} */
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo( info );
		info.setClassName( PridatraSlidingDrawer.class.getName() );
	}

	/** Closes the drawer immediately. */
	final void closeImmediately() {
		// The handle is moved and the content hidden even if already closed, but the listener only
		// runs on an actual open-to-closed change.
		moveHandle( COLLAPSED_FULL_CLOSED );
		content.setVisibility( GONE );
		content.destroyDrawingCache();

		if( !opened )
			return;

		opened = false;

		if( closeListener != null ) {
			closeListener.run();
		}
	}

	/** Opens the drawer immediately. */
	final void openImmediately() {
		// Shows the content at its laid-out place; repeated calls while open do not notify the
		// listener again.
		moveHandle( EXPANDED_FULL_OPEN );
		content.setVisibility( VISIBLE );

		if( opened )
			return;

		opened = true;

		if( openListener != null ) {
			openListener.onEvent();
		}
	}

	/**
	 * Sets the content padding.
	 * @param padding Content padding.
	 */
	public final void setContentPadding(int padding) {
		// Stored only; it affects the handle at the next layout and does not request one.
		contentPadding = padding;
	}

	/**
	 * An object to be called back when the drawer is opened.
	 * @param openListener Listener that gets called when the object is opened.
	 */
	public final void setOpenListener(VoidListener openListener)
	{
		this.openListener = openListener;
	}

	/**
	 * An object to be called back when the drawer is closed.
	 * @param closeListener Listener that gets called when the object is closed.
	 */
	public final void setCloseListener(VoidCallback closeListener)
	{
		this.closeListener = closeListener;
	}

	/**
	 * Check is drawer open or not.
	 * @return True if open, false if not.
	 */
	public final boolean isOpened()
	{
		// Reflects the last completed open or close, not a drag or animation in progress.
		return opened;
	}
}

/*
 * Custom view that draws the route as a horizontal bar from the current position (viewStart) to
 * viewEnd. toPixelX maps distances linearly onto the pixels between startInset and width minus
 * endInset. Each draw does the following in order: it reads the current distance, draws the frame,
 * then the speed bars and icons (all remaining segments in plain mode, or a window around
 * focusItem after setRoute), then the start and stop icons. The constructor and setRoute both
 * rebuild the paints and schedule an OverviewRedrawTask one second later on redrawTimer.
 */
package se.pridatra.android.client.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.gps.Core;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficMessage;

/** Custom view for displaying a graphical overview of the route */
public class LinearRouteOverviewView extends View {

    private Paint strokePaint;
    private Paint routePaint;
    private Paint fillPaint;
    private Paint iconPaint;
    private RectF bounds;

    private float density;
    /**
     * Recomputed on every draw so that icons centred on the first position fit inside the view.
     */
    private int startInset;
    /**
     * Pixels reserved at the right for the stop icon: its size plus 2 when there is a destination,
     * otherwise 0.
     */
    private int endInset;
    private int frameHalfHeight;
    private int barHalfHeight;

    private Route route;
    private TrafficMessage focusItem;
    /**
     * Overwritten at the start of each onDraw with the navigator's distance from the current
     * position.
     */
    private float viewStart;
    private float viewEnd;
    private boolean hasDestination;
    /**
     * Set once the fade shaders have been installed, so they are created only on the first draw
     * without a destination.
     */
    private boolean gradientApplied = false;
    private boolean plainMode;

    private Bitmap startIcon;
    private Bitmap stopIcon;
    private Context context;

    Timer redrawTimer = new Timer(false);

    /** Creates a new route overview view */
    public LinearRouteOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // The default view shows the navigator's whole route: viewEnd starts at its total distance
        // and plain mode is used.
        route = Core.getInstance().navigator.getRoute();
        viewEnd = route.totalDistance;
        hasDestination = true;
        plainMode = true;
        initPaints();
        // One-shot task after 1000 ms. Passing false makes the Timer thread non-daemon.
        redrawTimer.schedule(new OverviewRedrawTask(this), 1000);
    }

    /** Update the route and redraw the view */
    public final void setRoute(Route route, TrafficMessage focusItem, float viewEnd,
            boolean hasDestination) {
        this.route = route;
        this.focusItem = focusItem;
        this.viewEnd = viewEnd;
        this.hasDestination = hasDestination;
        // Non-plain mode reads focusItem's startPos and endPos, so focusItem must be non-null when
        // guidance exists.
        this.plainMode = false;

        // Rerun because hasDestination decides whether the stop icon is loaded and how large
        // endInset is.
        initPaints();
        redrawTimer.schedule(new OverviewRedrawTask(this), 1000);
    }

    private void initPaints() {
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.BLACK);

        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routePaint.setColor(getResources().getColor(R.color.COL_MAP_ROUTE));

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bounds = new RectF();

        iconPaint = new Paint();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converted from dp to px and truncated: at density 2 the frame half-height is 12 and the
        // bar half-height is 14.
        frameHalfHeight = (int)(6 * metrics.density);
        barHalfHeight = (int)(7 * metrics.density);

        density = getResources().getDisplayMetrics().density;
        // At density 2 the start icon is 44 px and the stop icon 40 px, which makes endInset 42.
        final int startIconSize = Math.round(22 * density);
        final int stopIconSize = Math.round(20 * density);
        startIcon = BitmapFactory.decodeResource(getResources(), R.drawable.route_start_ic);
        startIcon = Bitmap.createScaledBitmap(startIcon, startIconSize, startIconSize, true);
        if (hasDestination) {
            stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.route_stop_ic);
            stopIcon = Bitmap.createScaledBitmap(stopIcon, stopIconSize, stopIconSize, true);
            endInset = stopIconSize + 2;
        } else {
            endInset = 0;
        }
    }

    private int getBarCenterY() {
        // The bar centre sits far enough above the bottom for the larger of half the start icon
        // and the bar half-height. Example: height 100, icon 44 → 100 - max(22, 14) - 1 = 77.
        return getHeight() - Math.max(startIcon.getHeight() / 2, barHalfHeight) - 1;
    }

    private int getWarningIconWidth() {
        RecyclableBitmap src = RecyclableBitmap.fromResource(R.drawable.icon_road_work_medium_trl);
        // The width that keeps the road-work icon's aspect when scaled to a height of
        // getBarCenterY(). The arithmetic is integer, so a 40x50 icon with y 77 gives 3080 / 50 =
        // 61.
        return Math.round(src.getWidth() * getBarCenterY() / src.getHeight());
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bounds == null) throw new RuntimeException("Init has not been called.");

        viewStart = Core.getInstance().navigator.getDistanceFromCurrent();
        final int width = getWidth();
        final int y = getBarCenterY();

        // Example: warning width 61, start icon 44 → max(31, 22) = 31.
        startInset = Math.max(getWarningIconWidth() / 2 + 1, startIcon.getWidth()/2);
        bounds.left = startInset;
        bounds.top = y - frameHalfHeight;
        bounds.right = width - endInset;
        bounds.bottom = y + frameHalfHeight;

        // The fade used without a destination runs over the last 3*startInset pixels of the frame.
        float x0 = bounds.right - startInset*3;
        float x1 = bounds.right;

        //create linear gradient
        if (!hasDestination && !gradientApplied){
            gradientApplied = true;

            Shader gradient = new LinearGradient(x0, 0, x1, 0, routePaint.getColor(), Color.TRANSPARENT, Shader.TileMode.CLAMP);
            routePaint.setShader(gradient);
            Shader strokeGradient = new LinearGradient(x0, 0, x1, 0, strokePaint.getColor(), Color.TRANSPARENT, Shader.TileMode.CLAMP);
            strokePaint.setShader(strokeGradient);
        }

        strokePaint.setStyle(Paint.Style.STROKE);
        // The frame is filled in the route colour and then outlined in black with the same
        // rectangle.
        canvas.drawRoundRect(bounds, 2, 2, routePaint);
        canvas.drawRoundRect(bounds, 2, 2, strokePaint);

        // draw the segments
        strokePaint.setStyle(Paint.Style.FILL);

        // Without guidance only the frame and the start/stop icons are drawn.
        if (route.getGuidance() != null) {
            if (plainMode)
                drawSegments(canvas, y);
            else
                drawGradientSegments(canvas, y, x0, x1);
        }

        canvas.drawBitmap(startIcon, 0, y - startIcon.getHeight()/2, strokePaint);
        if (hasDestination)
            canvas.drawBitmap(stopIcon, width - stopIcon.getWidth(), y - stopIcon.getHeight()/2, strokePaint);
    }

    /**
     * Draws every segment with priority 2 or more that ends after viewStart. All shadows are drawn
     * first, 2 px larger on each side, and then the coloured bars on top. Traffic messages and
     * those same segments are then collected for icons.
     */
    private void drawSegments(Canvas canvas, final int y) {
        TileData guidance = route.getGuidance();

        // draw shadow bars
        bounds.top = y - barHalfHeight - 2;
        bounds.bottom = y + barHalfHeight + 2;
        for (RoadSegment segment : guidance.shapes) {
            float pos = route.getPoint(segment.endIndex).distance;
            if (segment.priority >= 2 && pos > viewStart) {
                bounds.left = toPixelX(route.getPoint(segment.startIndex).distance) - 2;
                bounds.right = toPixelX(pos) + 2;
                canvas.drawRoundRect(bounds, 3, 3, strokePaint);
            }
        }

        // draw the speed bars
        bounds.top = y - barHalfHeight;
        bounds.bottom = y + barHalfHeight;
        for (RoadSegment segment : guidance.shapes) {
            float pos = route.getPoint(segment.endIndex).distance;
            if (segment.priority >= 2 && pos > viewStart) {
                bounds.left = toPixelX(route.getPoint(segment.startIndex).distance);
                bounds.right = toPixelX(pos);
                // OR-ing in 0xFF000000 makes the segment's colour fully opaque.
                fillPaint.setColor(segment.extra | 0xFF000000);
                canvas.drawRect(bounds, fillPaint);
                // A black line marks the right end of each bar.
                canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, strokePaint);
            }
        }

        // The list mixes TrafficMessage and RoadSegment objects; drawIcons tells them apart with
        // instanceof.
        ArrayList<Object> arrayList = new ArrayList<Object>();

        for (int i = 0; i < guidance.entryCount(); i++) {
            final TrafficMessage warning = guidance.getEntry(i);
            if (warning.endPos > viewStart && warning.kind != 9) {
                arrayList.add(warning);
            }
        }

        for (RoadSegment segment : guidance.shapes) {
            // For ints, priority > 1 is the same test as priority >= 2 in the bar loops, so every
            // drawn bar gets a speed sign.
            if (segment.priority > 1 && route.getPoint(segment.endIndex).distance > viewStart) {
                arrayList.add(segment);
            }
        }

        drawIcons(canvas, arrayList, y);
    }

    /**
     * Bars are drawn for priority 2+ segments that overlap [viewStart, viewEnd]. Icons are drawn
     * only for segments that overlap the focus window, which is focusItem's range clamped to the
     * view. No traffic-message icons are drawn in this mode.
     */
    private void drawGradientSegments(Canvas canvas, final int y, float x0, float x1) {
        ArrayList<RoadSegment> arrayList = new ArrayList<RoadSegment>();
        ArrayList<Object> fgArrayList = new ArrayList<Object>();
        TileData guidance = route.getGuidance();

        // (for drawing icons on top of the blue route bar)
        final float minPos = Math.max(focusItem.startPos, viewStart);
        // Example: focus 500–4000, viewStart 1200, viewEnd 3000 → icon window 1200–3000.
        final float maxPos = Math.min(focusItem.endPos, viewEnd);

        for (RoadSegment segment : guidance.shapes) {
            if (segment.priority > 1) {
                float startDistance = route.getPoint(segment.startIndex).distance;
                float endDistance = route.getPoint(segment.endIndex).distance;
                if (startDistance < viewEnd && endDistance > viewStart) {
                    arrayList.add(segment);
                }
                if (startDistance < maxPos && endDistance > minPos) {
                    fgArrayList.add(segment);
                }
            }
        }

        // draw shadow bars
        bounds.top = y - barHalfHeight - 2;
        bounds.bottom = y + barHalfHeight + 2;
        for (RoadSegment segment : arrayList) {
            setSegmentBounds(segment, bounds, 2);
            canvas.drawRoundRect(bounds, 3, 3, strokePaint);
        }

        // draw the speed bars
        bounds.top = y - barHalfHeight;
        bounds.bottom = y + barHalfHeight;
        for (RoadSegment segment : arrayList) {
            setSegmentBounds(segment, bounds, 0);


            // With a destination each bar is a solid colour. Without one, each bar gets its own
            // gradient that fades to transparent over x0..x1, matching the frame.
            if (hasDestination)
                fillPaint.setColor(segment.extra | 0xFF000000);
            else {
                Shader gradient = new LinearGradient(x0, 0, x1, 0, 0xff000000 | segment.extra, Color.TRANSPARENT, Shader.TileMode.CLAMP);
                fillPaint.setShader(gradient);
            }
            canvas.drawRect(bounds, fillPaint);
            canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, strokePaint);
        }

        drawIcons(canvas, fgArrayList, y);
    }

    private void drawIcons(Canvas canvas, ArrayList<Object> filteredArray, int y) {
        // Sorting fixes the paint order, so later items in the sorted list overlap earlier ones.
        Collections.sort(filteredArray, new RouteOverviewComparator(this));

        getWarningIconWidth();

        for (int i = 0; i < filteredArray.size(); i++) {
            final Object item = filteredArray.get(i);
            if (item instanceof RoadSegment) {
                RoadSegment segment = (RoadSegment)item;
                // A speed sign is centred on the segment's midpoint and a warning on its start,
                // both clamped to the visible range by xForRange.
                float pos = xForRange(route.getPoint(segment.startIndex).distance, route.getPoint(segment.endIndex).distance, false);
                RecyclableBitmap speedSign = GLEngine.createSpeedSignBitmap(ClientUtils.formatSpeed(getContext(), segment.getSpeed(), false, false), segment.priority, segment.priority > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr);
                final Bitmap src = speedSign.getBitmap();
                // Scaled to height y, keeping the aspect ratio. Drawn at y - height, each icon
                // spans from the top of the view down to the bar centre.
                final int width = Math.round(src.getWidth() * y / src.getHeight());
                RecyclableBitmap scaledSign = speedSign.scaled(width, y, true);
                // A sign is skipped when its right half would extend past the view's right edge.
                if (pos < getWidth() - width / 2) {
                    canvas.drawBitmap(scaledSign.getBitmap(), pos - width / 2,
                            y - scaledSign.getHeight(), iconPaint);
                    speedSign.recycleIfOwned();
                    scaledSign.recycleIfOwned();
                }
            } else {
                TrafficMessage warning = (TrafficMessage)item;
                float x = xForRange(warning.startPos, warning.endPos, true);
                RecyclableBitmap icon = RecyclableBitmap.fromResource(ClientUtils.getEventIconRes(warning));
                Bitmap src = icon.getBitmap();
                int width = Math.round(src.getWidth() * y / src.getHeight());
                icon = icon.scaled(width, y, true);
                canvas.drawBitmap(icon.getBitmap(), x - width / 2,
                        y - icon.getHeight(), iconPaint);
            }
        }
    }

    /**
     * Picks the start distance or the midpoint and clamps it into [viewStart, viewEnd]. Example:
     * 1000–3000 without atStart → 2000.
     */
    private float xForRange(float start,float end, boolean atStart){
        float coord;

        if (atStart) {
            coord = start;
        }else{
            coord = (start+end)/2;
        }

        if (coord < viewStart) {
            coord = viewStart;
        } else if (coord > viewEnd) {
            coord = viewEnd;
        }

        return toPixelX(coord);
    }

    private void setSegmentBounds(RoadSegment segment, RectF bounds, int inset) {
        // inset widens the rectangle on both sides; 2 gives the shadow outline around a bar.
        bounds.left = toPixelX(route.getPoint(segment.startIndex).distance) - inset;
        bounds.right = toPixelX(route.getPoint(segment.endIndex).distance) + inset;
    }

    /**
     * Example: width 400, insets 31 and 42, view 0–10000, pos 5000 → 327 * 0.5 + 31 = 194.5,
     * rounded to 195. Positions before viewStart clamp to startInset, but nothing clamps positions
     * past viewEnd.
     */
    private float toPixelX(float pos) {
        if (pos < viewStart) pos = viewStart;
        return Math.round((getWidth() - startInset - endInset) * (pos - viewStart)
                / (viewEnd - viewStart) + startInset);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

}

/*
 * Turns touch gestures into engine state changes. A double tap recenters the target on the tap
 * point, scroll pans, and a single tap toggles the popup with a ray search under the finger. Pinch
 * sets targetScale, clamped to [minScale, maxScale], and pans by the focus movement. onScaleBegin
 * must run before onScale and onScaleEnd because it records startScale and the last focus point.
 * The scale methods read those fields as their baseline.
 */
package se.pridatra.android.client.opengl;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import se.pridatra.android.client.opengl.render.Vector3;

/** Class for listening to and handling gestures */
final class MapGestureListener
    implements android.view.GestureDetector.OnDoubleTapListener, android.view.GestureDetector.OnGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
{

    @Override
    public final boolean onDoubleTap(MotionEvent event)
    {
        // Double tap does nothing once the current scale has reached maxScale.
        if(!(map.getCurrentScale() >= map.maxScale))
        {
            map.mapPopup.setVisibility(View.GONE);
            map.popupEnabled = false;
            // The target is the view position plus the tap's offset from the screen center. With
            // screenWidth 1080 and a tap at x 740, viewX grows by 200; the Y offset is subtracted
            // instead.
            map.targetX = map.viewX + (event.getX() - (float)(map.screenWidth / 2));
            map.targetY = map.viewY - (event.getY() - (float)(map.screenHeight / 2));
            map.positionDirty = true;
            map.setRouteMode(false);
            map.updateViewPosition();
        }
        // Returning false leaves the event unconsumed for the gesture detector.
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e)
    {
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
        // If startScale 2 and a factor 2.5 give 5 with maxScale 4, the target becomes 4 and
        // startScale is reset to 4, so later factors multiply from the limit.
        if(startScale * detector.getScaleFactor() >= map.maxScale)
        {
            map.targetScale = map.maxScale;
            startScale = map.maxScale;
            scaleClamped = true;
        } else
        if(startScale * detector.getScaleFactor() <= map.minScale)
        {
            map.targetScale = map.minScale;
            startScale = map.minScale;
            scaleClamped = true;
        } else
        {
            map.targetScale = startScale * detector.getScaleFactor();
            scaleClamped = false;
        }
        // The map pans by how far the pinch focus moved since the previous event; the stored focus
        // is updated afterwards.
        map.panBy(detector.getFocusX() - lastFocusX, detector.getFocusY() - lastFocusY);
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        // ScaleGestureDetector keeps accumulating its factor while this returns false. The factor
        // is only reset when it returns true, which happens only on clamping, matching the reset
        // of startScale.
        return scaleClamped;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector)
    {
        map.mapPopup.setVisibility(View.GONE);
        map.popupEnabled = false;
        // The scale the map is heading toward, not the drawn scale, becomes the pinch baseline.
        startScale = map.targetScale;
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector)
    {
        // The final factor is clamped once more, the same way onScale does.
        if(startScale * detector.getScaleFactor() >= map.maxScale)
            map.targetScale = map.maxScale;
        else
        if(startScale * detector.getScaleFactor() <= map.minScale)
            map.targetScale = map.minScale;
        else
            map.targetScale = startScale * detector.getScaleFactor();
        map.animating = false;
        map.updateScaleBar();
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if(map.popupEnabled)
        {
            map.mapPopup.setVisibility(View.GONE);
            map.popupEnabled = false;
        }
        // Scroll distances are old position minus new, so they are negated to move the map with
        // the finger.
        map.panBy(-distanceX, -distanceY);
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent e)
    {
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e)
    {
        // Each single tap flips the popup state; turning it on starts a search, turning it off
        // hides the popup.
        map.popupEnabled = !map.popupEnabled;
        if(map.popupEnabled)
        {
            Vector3 rayStart = new Vector3();
            Vector3 rayEnd = new Vector3();
            // The screen point is unprojected into a ray from rayStart to rayEnd, which searchArea
            // uses to find what lies under the tap.
            map.unproject(e.getX(), e.getY(), rayStart, rayEnd);
            // A copy is kept because the framework may reuse the event object after this callback
            // returns.
            map.touchEvent = MotionEvent.obtain(e);
            map.searchArea(rayStart, rayEnd);
        } else
        if(!map.popupEnabled && map.mapPopup != null)
            map.mapPopup.setVisibility(View.GONE);
        return false;
    }

    MapGestureListener(NavigationGLEngine engine)
    {
        scaleClamped = false;
        startScale = 0.0F;
        lastFocusX = 0.0F;
        lastFocusY = 0.0F;
        map = engine;
    }

    final NavigationGLEngine map;
    private boolean scaleClamped;
    private float startScale;
    private float lastFocusX;
    private float lastFocusY;
}

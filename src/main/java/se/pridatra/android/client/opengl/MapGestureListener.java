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
        // At or above maxScale a double tap does nothing; otherwise it recentres on the tapped
        // point.
        if(!(map.getCurrentScale() >= map.maxScale))
        {
            map.mapPopup.setVisibility(View.GONE);
            map.popupEnabled = false;
            // The offset from screen centre is added to x but taken from y, because screen y grows
            // downward while view y grows upward.
            map.targetX = map.viewX + (event.getX() - (float)(map.screenWidth / 2));
            map.targetY = map.viewY - (event.getY() - (float)(map.screenHeight / 2));
            map.positionDirty = true;
            map.setRouteMode(false);
            map.updateViewPosition();
        }
        // False is returned, so the event is not marked as consumed.
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent motionevent)
    {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent motionevent)
    {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent motionevent)
    {
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scalegesturedetector)
    {
        // The gesture factor is relative to startScale, so a clamp resets startScale to the limit
        // and later factors apply from there.
        if(startScale * scalegesturedetector.getScaleFactor() >= map.maxScale)
        {
            map.targetScale = map.maxScale;
            startScale = map.maxScale;
            scaleClamped = true;
        } else
        if(startScale * scalegesturedetector.getScaleFactor() <= map.minScale)
        {
            map.targetScale = map.minScale;
            startScale = map.minScale;
            scaleClamped = true;
        } else
        {
            NavigationGLEngine navigationglengine = map;
            navigationglengine.targetScale = startScale * scalegesturedetector.getScaleFactor();
            scaleClamped = false;
        }
        // Panning by the focus movement since the last callback keeps the pinch point fixed while
        // zooming.
        map.panBy(scalegesturedetector.getFocusX() - lastFocusX, scalegesturedetector.getFocusY() - lastFocusY);
        lastFocusX = scalegesturedetector.getFocusX();
        lastFocusY = scalegesturedetector.getFocusY();
        // True only when clamped, so the detector restarts its factor from the limit.
        return scaleClamped;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scalegesturedetector)
    {
        map.mapPopup.setVisibility(View.GONE);
        map.popupEnabled = false;
        // The pinch starts from the current target scale.
        startScale = map.targetScale;
        lastFocusX = scalegesturedetector.getFocusX();
        lastFocusY = scalegesturedetector.getFocusY();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector scalegesturedetector)
    {
        // The same clamping as onScale, so the final scale stays within minScale and maxScale.
        if(startScale * scalegesturedetector.getScaleFactor() >= map.maxScale)
            map.targetScale = map.maxScale;
        else
        if(startScale * scalegesturedetector.getScaleFactor() <= map.minScale)
            map.targetScale = map.minScale;
        else
            map.targetScale = startScale * scalegesturedetector.getScaleFactor();
        map.animating = false;
        map.updateScaleBar();
    }

    @Override
    public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        if(map.popupEnabled)
        {
            map.mapPopup.setVisibility(View.GONE);
            map.popupEnabled = false;
        }
        // Scroll distances are negated so the map follows the finger.
        map.panBy(-f, -f1);
        return true;
    }

    @Override
    public final void onShowPress(MotionEvent motionevent)
    {
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent motionevent)
    {
        return false;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent motionevent)
    {
        // Each single tap toggles the popup: one tap opens it at the touch point, the next hides
        // it.
        map.popupEnabled = !map.popupEnabled;
        if(map.popupEnabled)
        {
            Vector3 matrix2 = new Vector3();
            Vector3 matrix2_1 = new Vector3();
            map.unproject(motionevent.getX(), motionevent.getY(), matrix2, matrix2_1);
            // The event is copied because the framework may recycle the original after this
            // callback.
            map.touchEvent = MotionEvent.obtain(motionevent);
            map.searchArea(matrix2, matrix2_1);
        } else
        if(!map.popupEnabled && map.mapPopup != null)
            map.mapPopup.setVisibility(View.GONE);
        return false;
    }

    /**
     * Listener starts with no scale or focus history; onScaleBegin fills these in.
     */
    MapGestureListener(NavigationGLEngine navigationglengine)
    {
        scaleClamped = false;
        startScale = 0.0F;
        lastFocusX = 0.0F;
        lastFocusY = 0.0F;
        map = navigationglengine;
    }

    final NavigationGLEngine map;
    private boolean scaleClamped;
    private float startScale;
    private float lastFocusX;
    private float lastFocusY;
}

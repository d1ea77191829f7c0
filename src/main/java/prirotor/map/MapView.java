/*
 * An Android view that hands drawing, size changes and some input to a LayerInputDispatcher. Every
 * hook does nothing, or returns false, while no controller is set. Drawing is clipped to the
 * controller's width and height. A repaint-request event calls postInvalidate. Detaching from the
 * window stops the controller's render thread.
 */
package prirotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import prirotor.config.DataListener;
import prirotor.map.draw.CanvasPainter;

public class MapView extends View implements DataListener {

  private LayerInputDispatcher controller;

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setEnabled(true);
    setFocusable(true); // Handle KeyEvents

  }

  @Override
  public final void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    if (controller != null) {
      // save/restore brackets the clip so it does not remain on the canvas after drawing.
      canvas.save();
      canvas.clipRect(new Rect(0, 0, controller.getWidth(), controller.getHeight()));

      controller.draw(new CanvasPainter(canvas));
      canvas.restore();
    }
  }

  @Override
  public final void onEvent(final Object type, final Object callbackKey, final Object baseUrl,
    final Object data) {
    // The type is compared by reference, so the sender must pass this same string constant.
    if (type == "Component Repaint Request") {
      // postInvalidate may be called from any thread, unlike invalidate.
      postInvalidate();
    }
  }

  @Override
  public final void onFailure(final Object type, final Object callbackKey, final Object baseUrl,
    final String text) {
  }

  @Override
  public final boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
    // Returning false with no controller leaves the key to the rest of the view system.
    return controller == null ? false : controller.dispatchKeyUp(keyCode, event);
  }

  @Override
  public final boolean onKeyShortcut(final int keyCode, final KeyEvent event) {
    return controller == null ? false : controller.dispatchKeyDown(keyCode, event);
  }

  @Override
  public final boolean onTrackballEvent(final MotionEvent event) {
    return controller == null ? false : controller.dispatchGenericMotion(event);
  }

  @Override
  protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Only the sizes are used; the measure spec modes are ignored.
    final int width = MeasureSpec.getSize(widthMeasureSpec);
    final int height = MeasureSpec.getSize(heightMeasureSpec);

    this.updateSize(width, height);
    // The view takes exactly the offered size.
    this.setMeasuredDimension(width, height);
  }

  @Override
  protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    this.updateSize(w, h);
  }

  private void updateSize(final int width, final int height) {
    // the zoom level is kept across the size change
    if ((width != 0) && (height != 0) && this.controller != null) {
      final GeoMap map = this.controller.getView();
      // The scale is read before setSize, because setSize recomputes sampling and projection.
      // setResolution then derives the geo height from the new pixel height. If the height
      // doubles, the geo height doubles and the scale stays the same.
      final int resolution = map.getResolution();
      map.setSize(width, height);
      map.setResolution(resolution);
    }
  }

  @Override
  public void destroyDrawingCache() {
    super.destroyDrawingCache();
  }

  /**
   * Detaching from the window also closes the controller.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (this.controller != null) {
      this.controller.stopRenderThread();
    }
  }

}

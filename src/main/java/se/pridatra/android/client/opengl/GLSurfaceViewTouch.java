/*
 * Provides an OpenGL ES 2 map surface that builds its renderer at construction and forwards
 * touches and lifecycle calls to whichever GLEngine is set. The multisampling flag comes from the
 * GlMapView styled attribute, defaults to true and goes to a MultisampleConfigChooser, and the
 * renderer is told whether that chooser fell back. setController must be called before the first
 * touch, since onTouchEvent uses the controller without a null check. After each touch, a
 * NavigationGLEngine's scale decides which zoom buttons are enabled.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.TypedArray;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Styleables;
import se.pridatra.android.client.opengl.config.GL2Renderer;
import se.pridatra.android.client.opengl.config.MultisampleConfigChooser;
import se.pridatra.android.client.opengl.config.ObjectVisitor;

public class GLSurfaceViewTouch extends GLSurfaceView {

	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	private ObjectVisitor renderer;

	private GLEngine controller;

	private Handler handler;

	public GLSurfaceViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = getContext().obtainStyledAttributes(attrs, Styleables.GlMapView);
		boolean multisampling = array.getBoolean(0, true);
		array.recycle();

		if (!isInEditMode()) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo ci = am.getDeviceConfigurationInfo();
			int apiversion = ci.reqGlEsVersion;
		}

		setEGLContextClientVersion(2);

		MultisampleConfigChooser configChooser = new MultisampleConfigChooser(5, 6, 5, 16, multisampling);
		setEGLConfigChooser(configChooser);
		renderer = new GL2Renderer(configChooser.isFallbackChosen());
		setRenderer((GL2Renderer) renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		controller.onTouchEvent(event);
		
		//hantera knappar
		if(controller instanceof NavigationGLEngine){
			NavigationGLEngine islandsEngine = (NavigationGLEngine) controller;
			// At or above maxScale only zoom-in is disabled, and at or below minScale only
			// zoom-out is disabled. Both buttons are re-enabled only once the scale is strictly
			// between the limits.
			if(islandsEngine.getScale() >= islandsEngine.maxScale){
				// GLEngine.context is cast to Activity to find the button, so that context must be
				// an Activity.
				View button = ((Activity)GLEngine.context).findViewById(R.id.zoom_in_button);
				button.setEnabled(false);
			}else if(islandsEngine.getScale() <= islandsEngine.minScale){
				View button = ((Activity)GLEngine.context).findViewById(R.id.zoom_out_button);
				button.setEnabled(false);
			}else{
				View button = ((Activity)GLEngine.context).findViewById(R.id.zoom_out_button);
				button.setEnabled(true);
				button = ((Activity)GLEngine.context).findViewById(R.id.zoom_in_button);
				button.setEnabled(true);
			}
		}
		
		// Every touch is reported as consumed, whatever the engine did with it.
		return true;
	}

	public final void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public final void setController(final GLEngine controller) {
		// Setting the same engine again does nothing. Otherwise the old engine is paused before
		// the new one is updated and handed to the renderer.
		if (controller != this.controller) {
			if (this.controller != null) {
				this.controller.onPause();
			}

			this.controller = controller;
			this.controller.update();

			renderer.setEngine(this.controller);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null check covers lifecycle calls that arrive before setController.
		if (controller != null) {
			controller.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.update();
		}
	}
	
}

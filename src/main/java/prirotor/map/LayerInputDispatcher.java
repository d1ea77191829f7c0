package prirotor.map;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import prirotor.map.input.InputListener;

/**
Layer group that dispatches view input to its layers, topmost layer first.
*/
public final class LayerInputDispatcher extends LayerGroup implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {
	
	/**
	Dispatches a key down event to the layers.
	Returns true if a layer consumed the event.
	@param keyCode The code in the event.
	@param event The descriptor of the key event.
	*/
	public final boolean dispatchKeyDown(int keyCode, KeyEvent event) {
		// Layers are asked from last to first, so later-added layers get input first. The first
		// layer that consumes the event stops dispatch.
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			if (layer.keyDown()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	Dispatches a key up event to the layers.
	Returns true if a layer consumed the event.
	@param keyCode The code in the event.
	@param event The descriptor of the key event.
	*/
	public final boolean dispatchKeyUp(int keyCode, KeyEvent event) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			if (layer.keyUp()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	Dispatches a generic motion event to the layers.
	Returns true if a layer consumed the event.
	@param e The descriptor of the motion event.
	*/
	public final boolean dispatchGenericMotion(MotionEvent e) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			if (layer.genericMotion()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	Called when a click on the view occurs.
	@param view The view that was clicked.
	*/
	@Override
	public final void onClick(View view) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			if (layer.click()) {
				break;
			}
		}
	}
	
	/**
	Called when a long click on the view occurs.
	@param view The view that was clicked.
	*/
	@Override
	public final boolean onLongClick(View view) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			if (layer.longClick()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	Called when the focus of the view changes.
	@param view The view whose focus changed.
	*/
	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			// No focus handling is forwarded to the layers.
			layers.elementAt(layerIndex);
		}
	}
	
	/**
	Called when a touch event occurs.
	Returns true if a layer consumed the event.
	@param view The view that received the event.
	@param e The descriptor of the motion event.
	*/
	@Override
	public final boolean onTouch(View view, MotionEvent e) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			if (layer.touch()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	Called when a key event occurs.
	Returns true if a layer consumed the event.
	@param keyCode The code in the event.
	@param event The descriptor of the key event.
	*/
	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex -= 1) {
			InputListener layer = (InputListener)layers.elementAt(layerIndex);
			// The action is checked per layer. Actions other than UP, DOWN and MULTIPLE are never
			// consumed.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (layer.actionUp()) {
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (layer.actionDown()) {
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
				int count = event.getRepeatCount();
				if (layer.actionMultiple()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** Stops the render thread. */
	@Override
	public final void stopRenderThread() {
		super.stopRenderThread();
	}
}

package se.pridatra.android.client.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view vertically by changing its top margin from its margin at the start plus fromY to
 * that margin plus toY, so the layout around it follows and the view stays where it ends.
 */
public class SlideAnimation extends Animation {

	private final View view;
	private final int fromY;
	private final int toY;
	private final int startMargin;

	public SlideAnimation(View view, int fromY, int toY) {
		this.view = view;
		this.fromY = fromY;
		this.toY = toY;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		startMargin = lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).topMargin : 0;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).topMargin = startMargin + fromY + (int) ((toY - fromY) * interpolatedTime);
			view.requestLayout();
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}

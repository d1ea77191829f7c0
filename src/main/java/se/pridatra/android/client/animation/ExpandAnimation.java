package se.pridatra.android.client.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from no height to its measured height (type 0) or shrinks it to nothing and hides
 * it (type 1), changing its layout height on every frame so the views below move along.
 */
public class ExpandAnimation extends Animation {

	private final View view;
	private final int type;
	private final int height;

	public ExpandAnimation(View view, int type) {
		this.view = view;
		this.type = type;
		if (type == 0) {
			// A hidden view has no measured height yet: measure it at its parent's width.
			if (view.getMeasuredHeight() == 0) {
				View parent = (View) view.getParent();
				int width = parent != null ? parent.getWidth() : 0;
				view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
						: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			}
			height = view.getMeasuredHeight();
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		} else {
			height = view.getHeight();
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (interpolatedTime >= 1f) {
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (type != 0) {
				view.setVisibility(View.GONE);
			}
		} else {
			lp.height = (int) (height * (type == 0 ? interpolatedTime : 1f - interpolatedTime));
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}

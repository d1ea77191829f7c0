/*
 * A web view that, once a limit is set, caps its measured height at the screen height minus a dp
 * margin; with no limit set it measures like a plain WebView.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	private Context context;

	/**
	 * A negative value turns the cap off in onMeasure.
	 */
	private int maxHeightDp = -1;

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	public CustomWebView(Context context) {
		super(context);

		this.context = context;
	}

	public final void setHeightLimit(int maxHeightDp) {
		this.maxHeightDp = 150;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (maxHeightDp >= 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Example: a 1920 px screen at density 3 with 150 dp gives 450 px, so the cap is 1470
			// px; the value is a margin taken off the screen height.
			int maxHeightPx = metrics.heightPixels - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDp, metrics);

			if (maxHeightPx >= 0 && getMeasuredHeight() > maxHeightPx) {
				setMeasuredDimension(getMeasuredWidth(), maxHeightPx);
			}
		}
	}
}

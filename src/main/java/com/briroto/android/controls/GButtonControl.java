/*
 * Hosts a single image button inflated from a layout resource. Each constructor inflates it into
 * this LinearLayout, and click listeners and state changes are redirected to that inner button.
 * setButtonState switches its background between a static drawable and a started frame animation.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.briroto.android.api.R;

public class GButtonControl extends LinearLayout
{
	private static final String TAG = "GButtonControl";

	protected ImageButton innerButton = null;	// Used to handle onClick events

	// used in instances when the GButton Control is instantiated from code
	public GButtonControl(Context context)
	{
		super(context);
		inflateLayout(this, context);
	}

	public GButtonControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
    	inflateLayout(this, context);
	}

	public GButtonControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		inflateLayout(this, context);
	}

	protected void inflateLayout(ViewGroup view, Context context)
	{
		//Recover the Control/View component
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because attachToRoot is true, the inflated views become children of this view, so the
		// findViewById below finds the inner button. innerButton stays null until this has run.
		inflater.inflate(R.layout.briroto_button, view, true);
		innerButton = (ImageButton) this.findViewById(R.id.inner_briroto_button);
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		// The listener goes on the inner button because that view receives the touches.
		innerButton.setOnClickListener(l);
	}

	public void setButtonState(ButtonState p_state)
	{
		switch (p_state)
		{
			case NORMAL:
			{
				innerButton.setBackgroundResource(R.drawable.briroto_button_normal);
				break;
			}
			case ACTIVE:
			{
				innerButton.setBackgroundResource(R.drawable.briroto_button_broadcasting_anim);
	    		((AnimationDrawable)innerButton.getBackground()).start();
				break;
			}
			default:
			{
				assert(false);
			}
		}
	}
}

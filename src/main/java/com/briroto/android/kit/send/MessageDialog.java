/*
 * A generic one-message dialog whose title, body, optional single button and listener are all
 * fixed at construction and applied in onViewCreated. Clicking the button reports onConfirmed to
 * the listener; the dialog does not dismiss itself on that click.
 */
package com.briroto.android.kit.send;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;

public class MessageDialog extends DialogBase
{
    /**
     * A null title hides the title view. A null or empty button_text skips getButton, so this
     * dialog never makes the button visible.
     */
    public MessageDialog(String title, String text, String button_text, boolean monospaced, MessageDialogListener listener)
    {
        // let base finish
        super();

        mTitle = title;
        mText = text;
        mButtonText = button_text;
        mMonospaced = monospaced;
        mListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // inflate content
        inflateLayout(R.layout.briroto_dialog_msgbox);

        // set title
        setTitleText(mTitle);

        // set text
        SendUtils.setTextIfChanged((TextView)findContentView(R.id.briroto_text), mText);
        if( mMonospaced )
        {
            // switch to monospace
            ((TextView)findContentView(R.id.briroto_text)).setTypeface(Typeface.MONOSPACE);
        }

        // if there's button text
        if( !PhoneUtil.isEmpty(mButtonText) )
        {
            // set button
            SendUtils.setTextIfChanged(getButton(ButtonId.Button_1), mButtonText);
            // The click handler is attached only when a listener exists at this point. The null
            // check inside still matters, because onActiveChanged(false) clears mListener when the
            // dialog closes.
            if( null != mListener )
            {
                getButton(ButtonId.Button_1).setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View view)
                    {
                        // if there's a listener
                        if( null != mListener )
                        {
                            // hand off
                            mListener.onConfirmed();
                        }
                    }
                });
            }
        }
    }

    /**
     * DialogBase.onDismiss calls this with false, which drops the listener so later clicks do
     * nothing.
     */
    @Override
    protected void onActiveChanged(boolean active)
    {
        // let base finish
        super.onActiveChanged(active);

        // release references
        if( !active )
        {
            mListener = null;
        }
    }

    private String mTitle;
    private String mText;
    private String mButtonText;
    private boolean mMonospaced;
    MessageDialogListener mListener;
}

package com.briroto.android.kit.send;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;

/**
 * Base for all send-kit dialogs: a shared frame with title, close image, content area and up to
 * two buttons. It tracks whether the dialog is open and deregisters it from SendController on
 * dismiss.
 */
public class DialogBase extends DialogFragment
{
    public DialogBase(boolean scrollable)
    {
        // let base finish
        super();

        // set style
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Briroto_Dialog);

        // save settings
        mScrollable = scrollable;

        // tell Android OS to keep us around over rotations
        setRetainInstance(true);
    }

    public DialogBase()
    {
        this(true);
    }

    /**
     * Returns null when the dialog is detached, or when the host is not an ActivityBase and has no
     * non-empty "key" extra. Callers here dereference the result without checking.
     */
    public SendController getG()
    {
        // get activity
        FragmentActivity activity = getActivity();
        if( null != activity )
        {
            if (activity instanceof ActivityBase) {
                return ((ActivityBase) activity).getG();
            }
            // look for key
            Intent intent = activity.getIntent();
            if( null != intent )
            {
                String key = intent.getStringExtra("key");
                if( !PhoneUtil.isEmpty(key) )
                {
                    return SendController.getInstance(key);
                }
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // dialog is now open
        mActive = true;

        // inflate layout
        View view = inflater.inflate(R.layout.briroto_dialog_base, container);

        // get content view
        if( mScrollable )
        {
            // The scrollable container starts hidden in the layout, so it is made visible here.
            // The frame container is used as it stands.
            mContentView = (ViewGroup)view.findViewById(R.id.briroto_layout_scroll);
            SendUtils.setVisibilityIfChanged(mContentView, android.view.View.VISIBLE);
        }
        else
        {
            mContentView = (ViewGroup)view.findViewById(R.id.briroto_layout_frame);
        }

        // allow dialog to be hidden
        view.findViewById(R.id.briroto_image_close).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // close
                dismiss();
            }
        });

        // return root view
        return view;
    }

    /**
     * A retained dialog's dismiss message points at the old view. Clearing it stops it being sent
     * when the view is destroyed on rotation, which would wrongly dismiss the dialog.
     */
    @Override
    public void onDestroyView()
    {
        // clear the dismiss message of a retained dialog when its view goes down
        if( null != getDialog() && getRetainInstance() )
        {
            getDialog().setDismissMessage(null);
        }

        // let base cleanup
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        // let base finish
        super.onStart();

        // dismiss keyboard in case one's visible
        getG().hideKeyboard(this);
    }

    /**
     * Order matters here. Subclasses release listeners in onActiveChanged(false) first, then the
     * controller drops the dialog, and mContentView is nulled last, so findContentView cannot be
     * used after this.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // notify there's an active change
        onActiveChanged(false);

        // dialog is now closed
        getG().hideKeyboard(this);
        mActive = false;

        // remove dialog
        getG().removeDialog(this);

        // let base close dialog
        super.onDismiss(dialog);

        // null references
        mContentView = null;
    }

    protected void onActiveChanged(boolean active)
    {
        // let derived classes finish
    }

    /**
     * A layout id of 0 or less is skipped. Content inflates into whichever container onCreateView
     * chose.
     */
    protected void inflateLayout(int layout)
    {
        // make sure valid layout
        if( layout > 0 )
        {
            // inflate layout
            getActivity().getLayoutInflater().inflate(layout, mContentView);
        }
    }

    /**
     * A title id of 0 or less hides the title view.
     */
    protected void setDialogTitle(int title_id)
    {
        String text = null;
        if( title_id > 0 )
        {
            text = getView().getResources().getString(title_id);
        }
        setTitleText(text);
    }

    protected void setTitleText(String text)
    {
        // get title view
        TextView title = getTitleView();

        // set plain text
        if( null != text )
        {
            SendUtils.setVisibilityIfChanged(title, android.view.View.VISIBLE);
            SendUtils.setTextIfChanged(title, text);
        }
        else
        {
            SendUtils.setVisibilityIfChanged(title, android.view.View.GONE);
            SendUtils.setTextIfChanged(title, "");
        }
    }

    protected void setTitle(HtmlBuilder title)
    {
        // get title view
        TextView title_view = getTitleView();

        // set styled text
        if( null != title )
        {
            SendUtils.setVisibilityIfChanged(title_view, android.view.View.VISIBLE);
            SendUtils.setSpannableText(title_view, title);
        }
        else
        {
            SendUtils.setVisibilityIfChanged(title_view, android.view.View.GONE);
            SendUtils.setTextIfChanged(title_view, "");
        }
    }

    protected TextView getTitleView()
    {
        // get title
        return (TextView)getView().findViewById(R.id.briroto_text_title);
    }

    /**
     * Asking for a button also reveals it and the button bar. Buttons that are never requested
     * stay hidden.
     */
    protected Button getButton(ButtonId button_id)
    {
        // look for ID
        int button_res_id = 0;
        switch( button_id )
        {
            case Button_1:
            {
                button_res_id = R.id.briroto_button_1;
                break;
            }

            case Button_2:
            {
                button_res_id = R.id.briroto_button_2;
                break;
            }
        }
        Button button = null;
        if( button_res_id > 0 )
        {
            // get button
            button = (Button)getView().findViewById(button_res_id);
            SendUtils.setVisibilityIfChanged(button, android.view.View.VISIBLE);

            // show button layout
            SendUtils.setVisibilityIfChanged(getView().findViewById(R.id.briroto_layout_buttons), android.view.View.VISIBLE);
        }
        return button;
    }

    protected View findContentView(int res_id)
    {
        // find view in content
        return mContentView.findViewById(res_id);
    }

    public boolean isActive()
    {
        // return active flag
        return mActive;
    }

    private ViewGroup mContentView;

    private boolean mScrollable;
    private boolean mActive;
}

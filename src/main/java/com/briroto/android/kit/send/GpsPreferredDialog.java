/*
 * Offers to open location settings when GPS could be used but is switched off, letting the user
 * either go to settings or continue sending anyway. showGpsPreferredIfNeeded decides whether to
 * push the dialog. The listener passed in hears onSendSelected from the second button and is
 * dropped once the dialog closes.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.net.Logger;

public class GpsPreferredDialog extends DialogBase
{
    /**
     * The listener is held only until the dialog deactivates. It may be null, in which case the
     * send button only closes the dialog.
     */
    public GpsPreferredDialog(GpsPreferredListener listener)
    {
        super();
        mListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // inflate content
        inflateLayout(R.layout.briroto_dialog_msgbox);

        // set title
        setDialogTitle(R.string.briroto_gps_preferred_title);

        // set text
        SendUtils.setTextResIfChanged((TextView)findContentView(R.id.briroto_text), R.string.briroto_gps_preferred_prompt);

        // set button
        Button button = getButton(ButtonId.Button_1);
        button.setText(R.string.briroto_gps_preferred_button_settings);
        button.setOnClickListener(new View.OnClickListener()
        {
            // Settings are started from the view's context, and then the dialog dismisses itself;
            // the listener is not called on this path.
            @Override public void onClick(View view)
            {
                // launch location settings
                getView().getContext().startActivity(SendUtils.createLocationSettingsIntent());

                // close
                dismiss();
            }
        });

        // set button
        button = getButton(ButtonId.Button_2);
        button.setText(R.string.briroto_gps_preferred_button_send);
        button.setOnClickListener(new View.OnClickListener()
        {
            // onSendSelected must run before dismiss, because dismiss leads to
            // onActiveChanged(false), which nulls mListener.
            @Override public void onClick(View view)
            {
                // if there's a listener
                if( null != mListener )
                {
                    // hand off
                    mListener.onSendSelected();
                }

                // close
                dismiss();
            }
        });
    }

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

    /**
     * Returns true only when the dialog was pushed. Example: GPS usable but disabled pushes it;
     * GPS enabled or unusable returns false. An exception from reading the provider state is
     * logged and also gives false. Nothing is shown when no activity handles the location settings
     * intent.
     */
    public static boolean showGpsPreferredIfNeeded(Context context, GpsPreferredListener listener)
    {
        // support location settings?
        boolean displayed = false;
        if( SendController.getInstance(null).canHandleIntent(SendUtils.createLocationSettingsIntent()) )
        {
            try	{
                // get provider state
                ProviderStatus status = SendUtils.getLocationProviderState(context);
                if (status.gpsUsable && !status.gpsEnabled) {
                    // show message
                    SendController.getInstance(null).pushDialog(new GpsPreferredDialog(listener));
                    // set result
                    displayed = true;
                }
            }
            catch( Exception ex ) {
                // report failure
                Logger.logThrowable(ex, false);
            }
        }
        return displayed;
    }

    GpsPreferredListener mListener;
}

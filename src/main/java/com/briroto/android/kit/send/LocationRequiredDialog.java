/*
 * Tells the user that location must be turned on, with one button that opens the system location
 * settings and then closes the dialog. showLocationRequiredIfNeeded decides whether to push it
 * through the controller.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.net.Logger;

public class LocationRequiredDialog extends DialogBase
{
    public LocationRequiredDialog()
    {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // inflate content
        inflateLayout(R.layout.briroto_dialog_msgbox);

        // set title
        setDialogTitle(R.string.briroto_location_required_title);

        // set text
        SendUtils.setTextResIfChanged((TextView)findContentView(R.id.briroto_text), R.string.briroto_location_required_prompt);

        // set button
        Button button = getButton(ButtonId.Button_1);
        button.setText(R.string.briroto_location_required_button);
        button.setOnClickListener(new View.OnClickListener()
        {
            // Opens location settings from the view's context first, then dismisses, so the
            // settings screen replaces the dialog.
            @Override public void onClick(View view)
            {
                // launch settings
                getView().getContext().startActivity(SendUtils.createLocationSettingsIntent());

                // close location required msg
                dismiss();
            }
        });
    }

    /**
     * Stricter than the GPS-preferred check: both GPS and network must be usable yet disabled.
     * Example: GPS usable and off but network on returns false here, while GpsPreferredDialog
     * would still show. Also returns false when no activity handles the settings intent, or when
     * reading the state throws, in which case the exception is logged.
     */
    public static boolean showLocationRequiredIfNeeded(Context context)
    {
        // support location settings?
        boolean displayed = false;
        if( SendController.getInstance(null).canHandleIntent(SendUtils.createLocationSettingsIntent()) )
        {
            try	{
                // check status
                ProviderStatus status = SendUtils.getLocationProviderState(context);
                if (status.gpsUsable && !status.gpsEnabled && status.networkUsable && !status.networkEnabled) {
                    // show message
                    SendController.getInstance(null).pushDialog(new LocationRequiredDialog());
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
}

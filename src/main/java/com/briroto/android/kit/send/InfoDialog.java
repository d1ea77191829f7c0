/*
 * Shows an information dialog with the SDK's API version, read from the session, and an OK button
 * that closes it.
 */
package com.briroto.android.kit.send;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briroto.android.api.R;

public class InfoDialog extends DialogBase
{
    public InfoDialog()
    {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // inflate content
        inflateLayout(R.layout.briroto_dialog_info);

        // set title
        setDialogTitle(R.string.briroto_info_dialog_title);

        // set button
        Button button = getButton(ButtonId.Button_1);
        button.setText(R.string.briroto_dialog_ok);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // close
                dismiss();
            }
        });

        // set API version
        String version = "Briroto Lite SDK v" + getG().getSession().getApiVersion();
        // Looked up from the root view passed in, so the whole dialog tree is searched rather than
        // only the inflated content area.
        TextView apiVersion = (TextView)view.findViewById(R.id.text_api_version_number);
        apiVersion.setText(version);
    }
}

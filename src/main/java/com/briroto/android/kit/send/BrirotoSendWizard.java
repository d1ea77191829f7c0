package com.briroto.android.kit.send;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.briroto.android.api.R;

/**
 * The send wizard: a bar with cancel and send over one step at a time. It opens on the
 * ConfiguratorFragment; each other step (recipients, duration, message, destination, settings)
 * is pushed over it with setFragment and back returns to it. Back on the first step closes the
 * wizard; a ticket submitted with send is then handed to the caller (SendController.destroy).
 */
public class BrirotoSendWizard extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (null == getG())
        {
            return;
        }

        setContentView(R.layout.briroto_send_wizard);

        // The fragments are retained, so after a configuration change the step on show is kept.
        if (null == getSupportFragmentManager().findFragmentById(R.id.briroto_layout_fragment))
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.briroto_layout_fragment, new ConfiguratorFragment())
                    .commit();
        }
    }

    /**
     * Shows the step over the current one; back returns to it.
     */
    public void setFragment(Fragment fragment)
    {
        getG().hideKeyboard(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.briroto_layout_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * An address still typed in the recipients step is added before leaving it.
     */
    @Override
    public void onBackPressed()
    {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.briroto_layout_fragment);
        if (current instanceof RecipientsFragment)
        {
            ((RecipientsFragment)current).submitInput();
        }
        if (null != getG())
        {
            getG().hideKeyboard(this);
        }
        super.onBackPressed();
    }
}

package com.briroto.android.kit.send;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.briroto.android.events.TrackedActivity;

/**
 * Base of the send kit's activities: finds the SendController named by the intent's "key" extra,
 * keeps it told which activity shows its dialogs and whether the screen is in front, routes the
 * photo pickers' results to the avatar dialog, and ends the controller (which runs or cancels
 * the caller's task) when the activity finishes. Without a controller the activity closes.
 */
public class ActivityBase extends TrackedActivity
{
    private SendController g;

    public SendController getG()
    {
        return g;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        g = SendController.fromIntent(getIntent());
        if (null == g)
        {
            finish();
            return;
        }
        g.onActivityAttached(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (null != g)
        {
            g.setActive(true);
        }
    }

    @Override
    protected void onPause()
    {
        if (null != g)
        {
            g.hideKeyboard(this);
            g.setActive(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (null != g)
        {
            g.onActivityDetached(this);
            if (isFinishing())
            {
                g.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (null != g)
        {
            g.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The avatar dialog starts the camera with request 556 and the gallery with 557.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode)
        {
            if (SendController.REQUEST_PICK_CONTACT == requestCode)
            {
                DialogAvatarPicker.handleCameraResult(data);
            }
            else if (SendController.REQUEST_PICK_LOCATION == requestCode)
            {
                DialogAvatarPicker.handleGalleryResult(data);
            }
        }
    }
}

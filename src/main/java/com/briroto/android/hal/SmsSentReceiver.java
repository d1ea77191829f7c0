package com.briroto.android.hal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.briroto.android.net.Logger;

/**
 * The BroadcastReceiver class that gets called into by the system when an SMS message
 * is sent from our device.
 */
class SmsSentReceiver extends BroadcastReceiver
{
    /**
     * Intent action for starting SMS sent receiver
     */
    private static final String SMS_SENT_ACTION = "com.briroto.android.kit.send.SMS_SENT";
    
    /**
     * Creates a single-use SMS sent receiver to handle a single send intent.
     * 
     * @param owner The sender that owns this receiver
     * @param callback The object used to send the callback to
     * @param action The intent action to filter for callbacks
     */
    public SmsSentReceiver(SmsSender owner, RequestListener callback, String action)
    {
        this.owner = owner;
        
        // Set the callback for this receiver
        this.callback = callback;
        
        // Add a new receiver (filtered to only match the specified action)
        if (owner.context != null)
        {
            owner.context.registerReceiver(this, new IntentFilter(action));
        }
    }
    
    /**
     * Stops the receiver from listening for additional Intents.
     */
    private void stop()
    {
        // Remove us from listening
        if (owner.context != null)
        {
            try
            {
                owner.context.unregisterReceiver(this);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try
        {
            handleResult(intent);
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }
    }

    /**
     * Handles the result from the send operation.
     * 
     * @param intent The intent received from the callback
     */
    private void handleResult(Intent intent)
    {
        boolean success = false;
        boolean failure = false;        
        String errMsg = null;
        int errCode = 0;
        int subErrCode = 0;

        // Handle all intent responses for the send operation
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
            {
                // Save the success state
                success = true;
                break;
            }
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            {
                errMsg = "General failure. The phone number may be invalid.";
                errCode = 1;
                subErrCode = intent.getIntExtra("errorCode", 0);
	            break;
            }
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            {
                errMsg = "Radio is off. Are you in airplane mode?";
                errCode = 2;
                break;
            }
            case SmsManager.RESULT_ERROR_NULL_PDU:
            {
                errMsg = "Invalid SMS message format";
                errCode = 3;
                break;
            }
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            {
                errMsg = "No SMS service";
                errCode = 4;
                break;
            }
            default:
            {
                errMsg = "Unknown error";
                errCode = getResultCode();
                subErrCode = errCode;
                if (errCode <= 0)
                {
                    // Result codes that are not positive are reported as error 555
                    errCode = 555;
                }
                break;
            }
        }

        if ((errMsg != null) && (subErrCode != 0))
        {
            errMsg = errMsg + " (" + subErrCode + ")";
        }

        // Check for success and callback with status
        if (intent.getAction().startsWith(SMS_SENT_ACTION))
        {
            if (errMsg != null)
            {
                // Failure, so it is not actually a success
                success = false;
                failure = true;
            }
        }
        else
        {
            // Actual intent didn't match up, so we don't report anything
            success = false;
        }            

        // Report the result if the action matched
        if (success || failure)
        {
            // Handle the callback based on whether the send was successful or not
            callback.onResult(success, errCode, errMsg, null);

            // Stop receiving Intents as we are done with this one
            stop();
        }        
    }    
    
    /**
     * The callback notified of the send result
     */
    private RequestListener callback = null;

    /**
     * The sender that owns this receiver
     */
    final SmsSender owner;
}

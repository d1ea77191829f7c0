/*
 * A batch upload of diagnostics requests that stops once it has failed more than once and hands
 * the requests back to its listener, so they can be restored as pending.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;

class DiagUploadTask extends BatchEndpointRequest
{
    public DiagUploadTask(Session context, TicketListener listener, VectorArray<AuthTask> requests)
    {
        super(context, listener, requests);
    }

    @Override
    public void begin()
    {
        super.begin();
        //  After repeated failures, give up on this upload instead of retrying.
        if (!isSucceeded() && failureCount > 1)
        {
            abort();
            _listener.onBatchFailed(_requests);
        }
    }

}

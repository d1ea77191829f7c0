/*
 * Sends a batch of chained requests over HTTP one at a time, always using the request at index 0
 * of the shared vector. onStart turns that head request into the URL, headers and optional JSON
 * body, and onResult parses the reply with a handler that the head request creates. begin applies
 * the parsed values in processResult, removes the head and queues this same job again until the
 * vector is empty. end cancels every remaining request and reports the batch as failed. Both begin
 * and end do nothing unless the session reports it is started.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

import java.util.Enumeration;

/* package */ class BatchRequest extends HttpJob
{
    //=========================================================================
    // Private Fields
    //=========================================================================

    private String requestUrl;
    private Session briroto;
    private TicketListener batchManager;
    private VectorArray<AuthTask> requests;
    private AccountListener storage;
    private String agent;

    protected String baseUrl;
    private String token;

    //=========================================================================
    // Constructor
    //=========================================================================

    public BatchRequest(
        Session session,
        TicketListener manager,
        VectorArray<AuthTask> batch)
    {
        closeOnFailure = true;

        briroto = session;
        batchManager = manager;
        requests = batch;

        // Session values are read once here, so every request in the chain is built with the same
        // base URL, token and agent name.
        storage = briroto.getStatus();
        agent = briroto.getServerPost().getAccountName();

        ServerRequestQueue ticketTracker = briroto.getServerPost();
        baseUrl = ticketTracker.getSessionId();
        token = ticketTracker.getStoreName();
    }

    //=========================================================================
    // ApiRequest Overrides
    //=========================================================================

    @Override
    public void onStart()
    {
        int count = requests.size();

        // An empty batch is aborted before any URL is set.
        if (0 == count) {
            abort();
        }
        else {
            // Get the first request
            AuthTask request = requests.elementAt(0);

            // Form the complete request URL
            requestUrl = request.buildUrl(baseUrl, token);

            // Only the head request goes out; the rest wait until processResult removes it and
            // requeues this job.
            connection.setUrl(requestUrl);

            if (request.usesAgentHeader()) {
                connection.addHeader(PhoneUtil.textOf("X-BrirotoAgent"), agent);
            }

            String body = request.buildBody();
            // A null body means no payload: no Content-Type header is added and output is
            // disabled.
            boolean hasBody = (null != body);

            if (hasBody) {
                connection.addHeader(PhoneUtil.textOf("Content-Type"), PhoneUtil.textOf("application/json"));
            }

            connection.addHeader(PhoneUtil.textOf("Accept-Encoding"), PhoneUtil.textOf("gzip,deflate"));
            connection.setDoOutput(hasBody);
            connection.setHeader(body);

            Logger.logPacket(body);
        }
    }

    @Override
    public void onResult()
    {
        // Attempt to parse
        if (isSucceeded()) {
            String response = connection.readResponseText();

            Logger.logPacket(response);

            // Find the appropriate handling
            AuthTask request = requests.elementAt(0);

            JsonParser parser = new JsonParserImpl();
            // The head request creates the handler, which is why processResult can read getTime,
            // getResult and getError from that same object.
            parser.pushHandler(request.createHandler(parser));

            boolean ok = parser.parse(response);

            parser.reset();

            // The parse outcome replaces succeeded, so a completed transfer with an unparseable
            // reply counts as a failure when begin checks isSucceeded.
            succeeded = ok;

            if (!ok) {
                // Report the error but allow things to continue
                Logger.log(5, "http:batch: failed with parsing error");
            }
        }
    }

    @Override
    public void begin()
    {
        super.begin();

        if (briroto.isStarted()) {
            boolean ok = isSucceeded();

            storage.setAutoStop(ok);

            if (ok) {
                storage.setAutoStart(true);

                processResult();
            }
        }
    }

    @Override
    public void end()
    {
        super.end();

        if (briroto.isStarted()) {
            // Every request still in the vector, the head included, is cancelled before the
            // listener hears of the failure.
            Enumeration<AuthTask> enumeration = requests.elements();
            AuthTask next;

            while (enumeration.hasMoreElements()) {
                next = enumeration.nextElement();
                next.cancel();
            }

            batchManager.onBatchFailed(requests);
        }
    }

    //=========================================================================
    // Private Methods
    //=========================================================================

    private void processResult()
    {
        // Get the first one
        AuthTask request = requests.elementAt(0);

        // Sync the server time when the response carries one
        long t = request.getTime();

        // A time of 0 is taken to mean the reply carried no time, so the clock is left alone.
        if (0L != t) {
            briroto.getClock().setServerTime(t);
        }

        String error;

        // Only these two error codes get special handling; any other non-ok result goes on to
        // processResponse like a success.
        if (!(request.getResult().equals("ok"))) {
            error = request.getError();

            // The token is no longer valid: drop the batch and refresh it
            if (error.equals("oauth_token")) {
                // The head is not removed and nothing is requeued, so the chain stops here.
                batchManager.onBatchFailed(requests);
                batchManager.invalidateToken(token);
                return;
            }
            else if (error.equals("rate_limited")) {
                // This branch also returns before removing the head or requeueing, and the
                // listener is not told.
                briroto.getServerPost().setBatchSize(16777216);
                return;
            }
        }

        // Report result
        if (request.processResponse()) {
            // The outcome of processResponse is only logged; the chain moves on either way.
            Logger.log(3, requestUrl + " succeeded");
        }
        else {
            Logger.log(4, requestUrl + " failed with error: " + request.getError() + " details: " + request.getErrorDetail());
        }

        // Only if running
        if (briroto.isStarted()) {
            // Remove this request and continue on to the next chained request
            requests.removeElementAt(0);

            // Example: a batch of three runs this job three times, and the count after each
            // removal is 2, then 1, then 0.
            int count = requests.size();

            // At zero the listener gets the now-empty vector; otherwise this job is queued again
            // so that onStart sends the new head.
            if (0 == count) {
                batchManager.onBatchSucceeded(requests);
            }
            else {
                // Kick off the next
                briroto.getTicketTracker().addTicketFlagged(PhoneUtil.asSource(this), true);
            }
        }
    }
}

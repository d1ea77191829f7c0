package se.pridatra.android.client.download;

import se.pridatra.model.Trip;
import se.pridatra.core.request.ServerRequest;

/** Map download wrapper event listener */
public interface DownloadListener
{
    /** Fired when a map download is about to begin */
    void onDownloadStart();

    /** Fired when map downloading reports an error */
    void onError( int type, Exception e, String message );

    /** Fired during map downloading to mark progress */
    void onProgress( Trip map, long position, long max );

    /** Fired when the list of maps has changed */
    void onMapsChanged( Trip[] maps );

    /** Fired when map downloading is finished (or canceled) */
    void onFinish();

    /** Fired in response to a ServerRequest event */
    void onTaskEvent( ServerRequest query, int status, byte severity, Object data );
}

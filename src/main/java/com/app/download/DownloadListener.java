package com.app.download;

import com.app.download.protocol.ProtocolException;

/**
 * Progress plus lifecycle, error and retry callbacks for MapLoader work.
 */
public interface DownloadListener extends ProgressListener {
	void onStarted();
	
	void onPartitionsLoaded(final PartitionEntry[] results);

	void onDeleted(final Partition partition);
	
	void onException(final int code, final Exception exception);
	
	void onHttpError(final int code, final ProtocolException exception);
	
	boolean shouldRetry(final int fileCount, final long totalSize);
	
	void onFinished();
	
	void onCancelled();
}

/*
 * MapLoader passes one listener to every task it queues; its own deletion task calls onDeleted on
 * success and onException with code 6 when an Exception is thrown.
 */
package com.app.download;

import com.app.download.protocol.ProtocolException;

/**
 * Progress plus lifecycle, error and go-ahead callbacks for MapLoader work.
 */
public interface DownloadListener extends ProgressListener {
	void onStarted();
	
	void onPartitionsLoaded(final PartitionEntry[] results);

	void onDeleted(final Partition partition);
	
	void onException(final int code, final Exception exception);
	
	void onHttpError(final int code, final ProtocolException exception);
	
	boolean proceedWithDownload(final int fileCount, final long totalSize);
	
	void onFinished();
	
	void onCancelled();
}

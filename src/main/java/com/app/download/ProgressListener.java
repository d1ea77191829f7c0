/*
 * Receives progress as a downloaded amount against a total.
 */
package com.app.download;

public interface ProgressListener {
	void onProgress(long downloaded, long total);
}

package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;

/**
 * Batch request with a scaled backoff.
 * 
 */
class AccuracyTracker extends BatchRequest {
	public AccuracyTracker(Session session,TicketListener working,VectorArray<AuthTask> scheduler) {
		// Pass construction work up
		super(session,working,scheduler);

		// Configure the base url for this task
		baseUrl = session.getServerPost().getAccountId();

		// Scale the backoff
		backoff.multiplier = getScaleFactor();
	}

	/**
	 * Backoff grows 2.5 times per step, e.g. 1s, 2.5s, 6.25s.
	 */
	public static double getScaleFactor() {
		return 2.5;
	}
}

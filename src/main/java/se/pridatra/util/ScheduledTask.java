package se.pridatra.util;

import se.pridatra.core.request.ClientCallback;

/**
 * Scheduled call-back, e.g. task, stored in a queue by <code>TimerThread</code>.
 * 
 * @see se.pridatra.util.TimerThread
 */
public final class ScheduledTask
{
	/** Time since January 1, 1970 for execution in milliseconds. */ 
	long time = 0;
	
	/** Next scheduled tic in queue. */
	ScheduledTask next = null;
	
	/** Call-back code. */
	short code = 0;
    
    /** Call-back target. */
	ClientCallback target = null;	
	
    /**
     * Create new scheduled task.
     * 
     * @param time     time when task is to be executed
     */
	ScheduledTask(long time, short code, ClientCallback  target)
	{
		// An absolute time in milliseconds, compared with System.currentTimeMillis. TimerThread
		// orders the queue by this field.
		this.time = time;
		this.code = code;
		this.target = target;
	}

}

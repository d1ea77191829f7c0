/*
 * Loads data for queued jobs on a fixed pool of worker threads and reports results and byte
 * progress to a listener. Each worker repeats takeNext, reads the job's bytes from a class
 * resource or a URL connection, and ends with finishWithData or finishWithError, both of which
 * call updateProgress. Jobs for a URL already being fetched are linked to that job through the
 * pending table instead of being fetched again. The pending table and byte counters are shared by
 * all workers and changed only under this loader's lock. stopWorkers closes the queue, and a
 * worker stops once take returns null.
 */
package prirotor.config;

import com.app.encoding.ParsedUrl;
import com.app.encoding.UrlConnection;
import com.app.logging.Logger;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import prirotor.jobs.FifoJobQueue;
import prirotor.jobs.Job;
import prirotor.placeholder.Placeholder;

/**
 * The multithreaded data loader. 
 *
 */
final class ThreadedDataLoader extends DataLoader
{
	static final Logger log = Logger.forTag("prirotor.misc.DataLoaderImpl");

	private DataListener listener;

	/**
	 * Maps each URL being fetched to its job; takeNext adds entries and updateProgress removes
	 * them.
	 */
	private final Hashtable pending = new Hashtable();

	private int totalBytes = 0;

	/**
	 * Counts bytes since the last done event; updateProgress resets it to zero when it reports
	 * completion.
	 */
	private int pendingBytes = 0;

	private final FifoJobQueue queue = new FifoJobQueue();

	private final Thread[] threads;

	private final Placeholder defaults;

	/**
	 * Create and start the loader threads.
	 * 
	 * @param poolSize size of thread pool
	 * @param defaults defaults for jobs that give none, or null
	 */
	ThreadedDataLoader(int poolSize, Placeholder defaults)
	{
		this.threads = new Thread[poolSize];
		for (int i = 0; i < poolSize; i++) {
			this.threads[i] = new Thread(new Runnable() {
				@Override
				public void run()
				{
					for (;;) {
						try {
							Job job = takeNext();
							// A null job is the signal for this worker to stop.
							if (job == null) {
								break;
							}
							if (job.replyEnabled) {
								notifyProgress();
								Placeholder _defaults = job.cache;
								String _callerId = job.key;
							}
							try {
								notifyProgress();
								ByteArrayOutputStream bytes = new ByteArrayOutputStream(4000);
								ParsedUrl parsed = ParsedUrl.parse(job.baseUrl);
								if (parsed.isResource()) {
									InputStream stream = ThreadedDataLoader.this.getClass().getResourceAsStream(parsed.getPath());
									// A missing resource becomes an IOException so it takes the
									// same error path as a failed URL load.
									if (stream == null) {
										throw new IOException("resource not found: " + parsed.getPath());
									}
									copyStream(stream, bytes);
								} else {
									Object[] streamPair = openStream(job, parsed);
									UrlConnection connection = (UrlConnection)streamPair[0];
									InputStream stream = (InputStream)streamPair[1];
									try {
										copyStream(stream, bytes);
									} finally {
										// The connection is closed whether or not copying
										// succeeded.
										try {
											connection.close();
										} catch (IOException ignored) {
										}
									}
								}
								byte[] data = bytes.toByteArray();
								bytes.close();
								finishWithData(job, data);
							} catch (SecurityException e) {
								log.warn("Security exception in data loader, err:" + e);
								finishWithError(job, "Communication failure due to security restrictions");
							} catch (IOException e) {
								log.warn("Failed to load '" + job.baseUrl + "' (" + e + ")");
								finishWithError(job, e.getMessage());
							} catch (Throwable t) {
								log.error("Failed to load '" + job.baseUrl + "' (" + t + ")");
								finishWithError(job, t.getMessage());
							}
						} catch (Throwable t) {
							updateProgress(null, 0, 0);
							log.errorWithCause("DataLoader thread", t);
						}
					}
				}
			}, "DataLoaderThread " + i);
			this.threads[i].start();
		}
		this.defaults = withDefault(defaults);
	}

	private static Placeholder withDefault(Placeholder ph)
	{
		if (ph == null) {
			ph = new Placeholder();
		}
		return ph;
	}

	/**
	 * With wait set, each worker is joined and its slot cleared; an interrupted join leaves that
	 * slot set.
	 */
	final void stopWorkers(boolean wait)
	{
		this.queue.close();
		if (wait) {
			for (int i = 0; i < this.threads.length; i++) {
				try {
					this.threads[i].join();
					this.threads[i] = null;
				} catch (InterruptedException ignored) {
				}
			}
		}
		Placeholder defaults = this.defaults;
	}

	@Override
	public final void enqueue(String baseUrl, String suffix, boolean cacheable, DataListener callback, Object callbackData)
	{
		enqueue(baseUrl, suffix, cacheable, callback, callbackData, null, null, true);
	}

	@Override
	public final void enqueue(String baseUrl, String suffix, boolean cacheable, DataListener callback, Object callbackData, Placeholder defaults, String callerId, boolean cacheEnabled)
	{
		// Null defaults fall back to the loader's own.
		Job job = new Job((defaults != null) ? defaults : this.defaults, baseUrl, suffix, callbackData, cacheable, callback);
		// Jobs queued through this overload never take the reply branch in the worker.
		job.replyEnabled = false;
		job.key = callerId;
		job.streamMode = true;
		job.cacheEnabled = cacheEnabled;
		this.queue.add(job);
	}

	@Override
	public final void enqueue(String baseUrl, String suffix, boolean cacheable, String source, byte priority, DataListener callback, Object callbackData)
	{
		enqueue(baseUrl, suffix, cacheable, source, priority, callback, callbackData, null, true);
	}

	@Override
	public final void enqueue(String baseUrl, String suffix, boolean cacheable, String source, byte priority, DataListener callback, Object callbackData, Placeholder defaults, boolean cacheEnabled)
	{
		Job job = new Job((defaults != null) ? defaults : this.defaults, baseUrl, suffix, callbackData, cacheable, callback);
		job.priority = priority;
		job.key = source;
		job.cacheEnabled = cacheEnabled;
		// Priority 4 marks a job as needing no reply; enqueueUncached always uses it.
		job.replyEnabled = priority != 4;
		this.queue.add(job);
	}

	@Override
	public final void enqueueUncached(String baseUrl, String postBody, boolean keepAlive, DataListener callback, Object callbackData)
	{
		// The post body travels as the job's suffix, with no source and not cacheable.
		enqueue(baseUrl, postBody, false, null, (byte) 4, callback, callbackData);
	}

	@Override
	public final Placeholder getDefaults()
	{
		return this.defaults;
	}

	/**
	 * Retrieve the next job. Takes a job off the queue. Registers
	 * this job as pending.
	 * 
	 * @return the next job, or null when the queue returns none
	 */
	final Job takeNext()
	{
		// Loops until it gets a job whose URL is not in flight: if jobs A and B share a URL, A is
		// returned and registered, then B is linked to A and the loop takes another job.
		do {
			Job job = this.queue.take();
			if (job == null) {
				return null;
			}
			synchronized (this) {
				Job previous = (Job)this.pending.get(job.getUrl());
				if (previous != null) {
					// registers the callbacks from job as subscribers to "previous".
					previous.link(job);
				} else {
					this.pending.put(job.getUrl(), job);
					return job;
				}
			}
		} while (true);
	}

	/**
	 * Open the connection and stream for the given job.
	 * 
	 * @param job the job in question
	 * @param parsed the parsed job URL
	 * @return the connection and its input stream
	 * @throws IOException if retrieval failed
	 */
	private static Object[] openStream(Job job, ParsedUrl parsed) throws IOException
	{
		// On a first failure to get the stream, the connection is closed, a collection requested
		// and the thread sleeps three seconds before one retry on a new connection to job.baseUrl;
		// a second failure propagates.
		UrlConnection conn = new UrlConnection(parsed.toString(), job.suffix, job.cacheable, job.cacheEnabled);
		InputStream stream;
		try {
			stream = conn.getInputStream();
		} catch (IOException e) {
			log.warn("OpenInputStream failed, retrying. Error: " + e);
			conn.close();
			System.gc();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ie) {
			}
			conn = new UrlConnection(job.baseUrl, job.suffix, job.cacheable, job.cacheEnabled);
			stream = conn.getInputStream();
		}
		// A status other than 200 closes the stream and connection and fails the job with an
		// IOException.
		if (conn.isHttp()) {
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
				conn.close();
				throw new IOException("HTTP response code: " + status);
			}
			long expires = conn.getHeaderDate("Expires");
			// A missing Expires header (read as 0) or one less than an hour ahead drops the job to
			// priority 4.
			if (expires == 0 || expires < System.currentTimeMillis() + 3600000) {
				job.priority = 4;
			}
		}
		return new Object[] {conn, stream};
	}

	private static void copyStream(InputStream in, ByteArrayOutputStream out) throws IOException
	{
		byte[] block = allocBuffer();
		try {
			for (;;) {
				// Reads until end of stream; the input is closed even if a read or write fails.
				int read = in.read(block);
				if (read < 0) {
					break;
				}
				out.write(block, 0, read);
			}
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static byte[] allocBuffer()
	{
		// On OutOfMemoryError the size halves, trying 32K, 16K, 8K, 4K and 2K before allocating
		// 1024 bytes.
		for (int blockSize = 32 * 1024; blockSize > 1024; blockSize /= 2) {
			try {
				return new byte[blockSize];
			} catch (OutOfMemoryError e) {
			}
		}
		return new byte[1024];
	}

	/**
	 * Report successful completion of a job.
	 * Reports any necessary progress.
	 * 
	 * @param job the completed job
	 * @param data the job data
	 */
	private synchronized void finishWithData(Job job, byte[] data)
	{
		int dataSize = job.deliver(data, this.queue.isClosed());
		// The progress figure is the URL length plus suffix length; updateProgress adds the
		// delivered size, so a 20-character URL, no suffix and 500 bytes adds 520.
		int progress = job.baseUrl.length() + ((job.suffix != null) ? job.suffix.length() : 0);
		updateProgress(job, dataSize, progress);
	}

	/**
	 * Report failure of a job.
	 * 
	 * @param job the failed job
	 * @param message error message
	 */
	private synchronized void finishWithError(Job job, String message)
	{
		job.deliverText(message);
		updateProgress(job, 0, 0);
	}

	/**
	 * Update progress.
	 * 
	 * @param completed job that has completed, or null if none
	 * @param dataSize data size of completed job
	 * @param progress progress in bytes
	 */
	final synchronized void updateProgress(Job completed, int dataSize, int progress)
	{
		// Dropping the pending entry lets a later job for the same URL be fetched again.
		if (completed != null) {
			this.pending.remove(completed.getUrl());
		}
		progress += dataSize;
		this.totalBytes += progress;
		this.pendingBytes += progress;
		if (this.listener != null) {
			int[] data = new int[] {this.totalBytes, this.pendingBytes};
			// Done is reported only when nothing is queued or in flight.
			if (this.queue.isEmpty() && this.pending.size() == 0) {
				this.listener.onEvent(DataLoader.PROGRESS_DONE_EVENT, null, null, data);
				this.pendingBytes = 0;
			} else {
				this.listener.onEvent(DataLoader.PROGRESS_EVENT, null, null, data);
			}
		}
	}

	/**
	 * Notify the listener of the current progress from the calling thread.
	 * 
	 */
	final void notifyProgress()
	{
		if (this.listener != null) {
			// The counters are read without the lock, and the calling thread is passed as the
			// second argument.
			this.listener.onEvent(DataLoader.PROGRESS_EVENT, Thread.currentThread(), null, new int[] {this.totalBytes, this.pendingBytes});
		}
	}
}

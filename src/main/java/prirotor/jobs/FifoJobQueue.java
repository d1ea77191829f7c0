/*
 * A blocking first-in-first-out hand-off of Job objects between threads, with every method
 * synchronized on the queue itself. add appends a job and wakes any waiting thread. take removes
 * the head, and blocks while the queue is open but empty. close wakes all waiters so that blocked
 * take calls return null.
 */
package prirotor.jobs;

import com.app.logging.Logger;
import prirotor.config.ObjectList;

public final class FifoJobQueue {
  private static final Logger LOG = Logger.forTag("prirotor.misc.internal.FifoJobQueue");

  private final ObjectList jobs = new ObjectList();

  private boolean open;
  
  public FifoJobQueue() {
    this.open = true;
  }

  public final synchronized void add(final Job job) {
    if (!this.open) {
      throw new IllegalStateException("Can not add job to closed queue.");
    }

    this.jobs.add(job);
    this.notifyAll();
  }

  public final synchronized Job take() {
    Job job = null;

    // Once closed, take returns null even if jobs are still queued.
    if (this.open) {
      if (!this.isEmpty()) {
        job = removeFirst();
      } else {
        try {
          // The loop re-checks both conditions after each wake-up, so a close or an empty queue
          // ends the wait correctly.
          while (this.open && this.isEmpty()) {
            this.wait();
          }

          if (this.open) {
            job = removeFirst();
          }

        } catch (final InterruptedException e) {
          LOG.errorWithCause("error while waiting for jobs", e);
        }
      }
    }

    return job;
  }

  private synchronized Job removeFirst() {
    Job job;

    if (this.isEmpty()) {
      job = null;
    } else {
      job = (Job) this.jobs.get(0);
      this.jobs.removeAt(0);
    }

    return job;
  }

  public final synchronized boolean isEmpty() {
    return this.jobs.size() == 0;
  }

  public final synchronized void close() {
    this.open = false;
    this.notifyAll();
  }

  public final synchronized boolean isClosed() {
    return !this.open;
  }

}

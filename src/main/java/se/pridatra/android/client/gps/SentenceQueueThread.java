package se.pridatra.android.client.gps;

import android.util.Log;

import se.pridatra.gps.Core;
import se.pridatra.model.GpsFix;

/**
 * This little class is used to process the sentences after reception, it
 * decouples the process from reception and keeps it asynchronous.
 */
public final class SentenceQueueThread extends Thread {
    /**
     * Shares the driver's sentence queue and stop flag with the reader thread.
     */
    final NmeaGpsDriver driver;

    public SentenceQueueThread(NmeaGpsDriver driver) {
        this.driver = driver;
    }

    @Override
    public final void run() {
        try {
            while (!this.driver.stopped) {
                Object entry = null;
                // The queue is locked while taking an entry. Producers add under the same lock and
                // call notify to wake this wait.
                synchronized (this.driver.sentences) {
                    if (this.driver.sentences.size() == 0) {
                        this.driver.sentences.wait();
                    }
                    // The size is checked again because wait can return without an entry, for
                    // example on interrupt or a spurious wakeup.
                    if (this.driver.sentences.size() != 0) {
                        entry = this.driver.sentences.firstElement();
                        this.driver.sentences.removeElementAt(0);
                    }
                }

                if (entry != null) {
                    try {
                        if (entry instanceof String) {
                            String sentence = (String) entry;
                            // The "DELIVER" marker from stop() re-delivers the current fix instead
                            // of parsing a sentence.
                            if (sentence.equals("DELIVER")) {
                                GpsFix fix = Core.getInstance().events
										.getLastPosition();
                                Core.getInstance().events.updatePosition(fix, false, -1);
                                continue;
                            }

                            this.driver.parseSentence(sentence, false);
                        } else if (entry instanceof GpsFix) {
                            GpsFix fix = (GpsFix) entry;
                            Core.getInstance().events.updatePosition(fix, false, -1);
                        }
                    } catch (Exception e) {
                        Log.e(NmeaGpsDriver.TAG, "[" + entry + "]", e);
                        // An interrupt from disconnect() ends the loop; disconnect() has already
                        // marked the driver stopped, and a later connect() clears the mark for its
                        // own threads.
                        if (e instanceof InterruptedException) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the per-entry handler stops the driver, so the reader loop also
            // ends; the interrupt from disconnect() only ends this thread, as above.
            Log.e(NmeaGpsDriver.TAG, "ExecThread", e);
            if (!(e instanceof InterruptedException)) {
                this.driver.stopped = true;
            }
        }
    }
}

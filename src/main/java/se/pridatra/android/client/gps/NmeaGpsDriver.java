/*
 * Reads newline-terminated NMEA sentences from a TCP socket on a reader thread and checks each
 * one's XOR checksum. Valid sentences go into the shared sentences vector, which a
 * SentenceQueueThread drains by calling parseSentence. GGA sentences store altitude and fix
 * quality, and GSV sentences build an average SNR. RMC sentences combine those stored values with
 * position, speed and course into a GpsFix that is pushed to Core's events. setContext must come
 * before connect, because the reader's first status change broadcasts through the context; the
 * stopped flag, shared by both threads, ends both loops.
 */
package se.pridatra.android.client.gps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.Player;
import se.pridatra.model.GpsFix;
import se.pridatra.util.SpeedWarning;
import se.pridatra.util.Tokenizer;

/**
 * This is an NMEA sentence parser with socket connect capabilities.
 */
public final class NmeaGpsDriver implements Runnable, Player {
    /**
     * Log tag shared with SentenceQueueThread.
     */
    static String TAG = "SimGpsDriver";

    /**
     * This is the single instance of the NmeaGpsDriver.
     */
    private static NmeaGpsDriver INSTANCE = new NmeaGpsDriver();

    /**
     * Receive NMEA sentences over this pipe
     */
    Vector sentences = new Vector();
    /**
     * Set by disconnect, by the stopping errors in run and by SentenceQueueThread on failure, and
     * cleared only by connect; both thread loops end once it is true.
     */
    protected boolean stopped = false;
    /**
     * Eighth comma field of the last GGA sentence, or -1 when that field was empty; copied into
     * each RMC fix's index.
     */
    private int fixQuality = -1;;
    /**
     * Ninth comma field of the last GGA sentence, 0 when empty; RMC fixes store it in bearing, and
     * ten times it rounded in age.
     */
    private float altitude = 0;
    public GpsFix fix = null;
    /**
     * Integer average SNR of the last complete GSV cycle, starting at 50; copied into each RMC
     * fix's hops.
     */
    public int avgSnr = 50;
    /**
     * Running totals for the GSV cycle in progress, reset when the cycle's final message computes
     * avgSnr.
     */
    private int snrSum = 0, snrCount = 0;
    /**
     * Read by the reader thread when it connects, so connect sets host and port before starting
     * the threads.
     */
    private String host = null;
    private int port = -1;
    public String label = null;
    public ConnectionState status = ConnectionState.DISCONNECTED;
    public int fixType = -1;
    /**
     * One tokenizer reused for every sentence, so calls to parseSentence must not overlap.
     */
    private Tokenizer csv = new Tokenizer(',');
    public boolean ready = false;
    /**
     * Class name and message of the last error in run; cleared when run starts and read through
     * getLastError.
     */
    private String lastErrorMessage = null;
    private Thread thread = null;
    private SentenceQueueThread queueThread = null;
    private Context context;

    public static NmeaGpsDriver getInstance() {
        return INSTANCE;
    }

    public final void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Keeping the old reader before disconnect nulls the field lets connect join it, so the old
     * reader has exited before host, port and stopped are reset.
     */
    public final void connect(String host, int port) {
        Thread oldThread = thread;
        disconnect();
        if (oldThread != null) {
            try {
                oldThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; connect then goes on without waiting for the old
                // reader to finish.
                Thread.currentThread().interrupt();
            }
        }

        this.host = host;
        this.port = port;

        // Cleared only after the old reader has ended, because both new threads loop while it is
        // false.
        stopped = false;
        thread = new Thread(this);
        thread.setName("SimGpsDriver");
        thread.start();
        // The queue thread consumes what the reader queues, waiting on the sentences vector until
        // the reader notifies it.
        queueThread = new SentenceQueueThread(this);
        queueThread.start();
    }

    /**
     * Sets stopped and interrupts both threads without waiting for them. An interrupt ends the
     * reader's five-second retry wait and the queue thread's wait on the vector. A reader blocked
     * in read sees the flag after its socket timeout instead.
     */
    public final void disconnect() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (queueThread != null) {
            queueThread.interrupt();
            queueThread = null;
        }
    }

    public final ConnectionState getStatus() {
        return status;
    }

    /**
     * Each pass either connects, when no stream is open, or reads and handles one byte. Every
     * error closes the stream; connect, timeout, host and argument errors and interrupts end the
     * loop, while any other error, such as the end-of-stream IOException, retries after a
     * five-second wait.
     */
    @Override
	public final void run() {
        Socket socket;
        InputStream stream = null;
        StringBuffer buffer = new StringBuffer(100);
        // The first connection attempt starts at once; each reconnect waits five seconds first.
        boolean firstAttempt = true;
        Throwable error = null;

        lastErrorMessage = null;

        // Run until stopped
        for (; !stopped; error = null) {
            try {
				if (stream == null) {
					setStatus(ConnectionState.CONNECTING);

					// If this isn't the first pass, sleep...
					if (!firstAttempt) {
						synchronized (this) {
							// An interrupt from disconnect throws InterruptedException here, which
							// the error handling below turns into a stop.
							wait(5000);
						}
					}

					firstAttempt = false;

					// If stopped, return
					if (stopped) {
						// Returns without the final status update, so status stays CONNECTING.
						return;
					}

					// Connect
					socket = new Socket();
					// A source that sends nothing for five seconds causes SocketTimeoutException,
					// which stops the driver rather than reconnecting.
					socket.setSoTimeout(5000);
					socket.connect(new InetSocketAddress(host, port), 5000);
					stream = socket.getInputStream();

					// If connected, good.. If not, give up
					if (stream != null) {
						setStatus(ConnectionState.CONNECTED);
					} else {
						// Gives up. Unless the signal is already marked lost, the last position is
						// marked with status 2 and pushed to events again.
						setStatus(ConnectionState.DISCONNECTED);
						stopped = true;

						if (!Core.getInstance().events.isSignalLost()) {
							Core.getInstance().events.getLastPosition().status = 2;

							Core.getInstance().events.updatePosition(
									Core.getInstance().events.getLastPosition(), false, -1);
						}
						continue;
					}
				}

                // Parse stream
                if (stream != null) {
                    // Reads one byte per pass, so the stopped flag is checked between bytes.
                    int c = stream.read();

                    if (c != -1) {
                        switch ((char)c) {
                            // Carriage returns are dropped, so both CRLF and LF line endings work.
                            case '\r':
                                break;

                            case '\n':
                                if (buffer.length() > 0) {
                                    final String sentence = buffer.toString();

                                    // Check the validity of the packet
                                    if (verifyChecksum(sentence)) {
                                        // At most eight sentences wait in the queue. Further valid
                                        // sentences are dropped with a warning, so a slow queue
                                        // thread loses data instead of the vector growing.
                                        if (sentences.size() < 8) {
                                            synchronized (sentences) {
                                                sentences.addElement(sentence);
                                                // Wakes the queue thread that waits on this same
                                                // vector.
                                                sentences.notify();
                                            }
                                        } else {
                                            Log.w(TAG, "Gps overflow");
                                        }
                                    } else {
                                        Log.w(TAG, "failed to control checksum");
                                    }
                                    // A fresh buffer is started after each sentence, whether it
                                    // passed the checksum or not.
                                    buffer = new StringBuffer(100);
                                    break;
                                }
                                // A line feed on an empty buffer is ignored
                                break;

                            default:
                                // Once the buffer holds 201 characters, the next non-newline byte
                                // clears it instead of being appended, so overlong lines are
                                // discarded.
                                if (buffer.length() > 200) {
                                    Log.w(TAG, "ACHTUNG BABY! " + c);
                                    buffer = new StringBuffer();
                                } else {
                                    buffer.append((char) c);
                                }
                        }
                    } else {
                        // End of stream becomes an IOException. That type is not in the stop list,
                        // so the stream is closed and the reader reconnects after five seconds.
                        throw new IOException("SymbianOS error = -36");
                    }
                }
			} catch (Throwable e) {
				error = e;
			}

            if (error != null) {
                Log.e(TAG, "GPS Error " + error.getClass(), error);
                try {
                    // Pushes the last position again, then closes the stream; a null stream makes
                    // the next pass reconnect.
                    Core.getInstance().events.updatePosition(Core.getInstance().events.getLastPosition(), false, -1);
                    if (stream != null) {
                        stream.close();
                    }
                    stream = null;
                } catch (Throwable e) {
                    Log.e(TAG, "GPS Error 2", e);
                }
                lastErrorMessage = error.getClass() + " " + error.getMessage();
                // IllegalArgumentException here covers an address rejected by InetSocketAddress,
                // such as a port outside 0 to 65535.
                if (error instanceof ConnectException ||
                        error instanceof SocketTimeoutException ||
                        error instanceof UnknownHostException ||
                        error instanceof IllegalArgumentException ) {
                    // Stop on these errors
                    stopped = true;
                    break;
                }
                if (error instanceof InterruptedException) {
                    stopped = true;
                    break;
                }
            }
        }

        // Reached after a break or when stopped is seen at the top of the loop.
        setStatus(ConnectionState.DISCONNECTED);
    }

    public final String getLastError() {
        return lastErrorMessage;
    }

    @Override
	public final void start() {

    }

    /**
     * Queues the DELIVER marker without the eight-entry limit; the queue thread answers it by
     * pushing the last position again instead of parsing it.
     */
    @Override
    public final void stop() {
        synchronized (sentences) {
            sentences.addElement("DELIVER");
            sentences.notify();
        }
    }

    /**
     * The broadcast carries no extras, so receivers read the new value through getStatus. context
     * must already be set.
     */
    private void setStatus(ConnectionState status) {
        this.status = status;

        Log.d(TAG, "Status: " + status);

        Intent intent = new Intent(
                "se.pridatra.android.client.THREAD_STATUS");
        this.context.sendBroadcast(intent);
    }

    /**
     * XORs every character after the leading character up to the '*', then compares that value
     * with the two hex digits after it. Sentences of ten characters or fewer fail. Example: "*4F"
     * is lowercased to "4f", which gives 4 * 16 + ('f' - 'W' = 15) = 79.
     */
    private static boolean verifyChecksum(String sentence) {
        boolean ok;
        int length = sentence.length();
        if (length > 10 && sentence.charAt(length - 3) == '*') {
            int checksum = 0;
            for (int idx = 1; idx < length - 3; idx++) {
                checksum = checksum ^ sentence.charAt(idx);
            }
            int highDigit = Character.toLowerCase(sentence.charAt(length - 2));
            int lowDigit = Character.toLowerCase(sentence.charAt(length - 1));
            // Hex digits: 'W' maps 'a' to 10, '0' maps '0' to 0
            highDigit -= highDigit >= 'a' ? 'W' : '0';
            lowDigit -= lowDigit >= 'a' ? 'W' : '0';
            ok = checksum == lowDigit + highDigit * 16;
        } else {
            ok = false;
        }
        return ok;
    }

	@Override
	public final void setListener(SpeedWarning listener) {
	}

    /**
     * Returns true only for an RMC sentence handled without an exception. Other sentence types,
     * and any parse failure, return false.
     */
    protected final boolean parseSentence(String sentence, boolean reasonAborted) {
		GpsFix fix = null;
		boolean delayed = false;
		GpsFix previousFix = Core.getInstance().events.getLastPosition();

		try {
            if (sentence.startsWith("$GPRMC")) {
                csv.setInput(sentence);
                csv.nextToken(); // Encoding
                csv.nextToken(); // Time
                // Only status "A" yields a new fix; any other status reuses the previous one.
                if (csv.nextToken().equals("A")) {
                    float lat = parseCoordinate(csv.nextToken());
                    if (csv.nextToken().equals("S")) {
                        lat = 0f - lat;
                    }
                    float lon = parseCoordinate(csv.nextToken());
                    if (csv.nextToken().equals("W")) {
                        lon = 0f - lon;
                    }
                    float speedKn = Float.parseFloat(csv.nextToken());
                    // Knots to km/h, for example 10 kn gives 18.52 km/h.
                    float speedKmh = speedKn * 1.852f;
                    float bg = Float.parseFloat(csv.nextToken());
                    // Turns the course into 90 minus course, wrapped once into the positive range.
                    // For example, course 0 gives 90 and course 180 gives -90 + 360 = 270.
                    int intBg = 90 - AppServices.fastMath.toIntRounded(bg);
                    if (intBg < 0) {
                        intBg = intBg + 360;
                    }
                    csv.nextToken(); // Date
                    fix = new GpsFix(lat, lon, intBg);
                    // The fix holds knots in accuracy, km/h in speed, the stored altitude in
                    // bearing and ten times it in age, for example 12.34 gives 123.
                    fix.accuracy = speedKn;
                    fix.speed = speedKmh;
                    fix.bearing = altitude;
                    fix.age = AppServices.fastMath.toIntRounded(altitude * 10f);
                    fix.index = fixQuality;
                    fix.hops = avgSnr;

                    // A fix at exactly 0, 0 gets status 1.
                    if (fix.latitude == 0 && fix.longitude == 0) {
                    	fix.status = 1;
                    }
                    // Use delay compensation if we're moving fast enough
                    if (fix.speed <= 3) {
                        // Too slow, keep the previous direction
                        fix.angleDelta = previousFix.angleDelta;
                    } else {
                        // Shifts the position ahead along angleDelta in proportion to speed and
                        // the configGpsForwardPush setting. For example, 50 km/h with a setting of
                        // 600 gives 50 * 600 / 3e6 = 0.01 degrees; the longitude step is divided
                        // by cos(latitude).
                        float delay = fix.speed * Core.getInstance().settings.getInt("configGpsForwardPush") / 3E06F;
                        float cosine = AppServices.fastMath.cosine(fix.latitude);
                        fix.latitude = fix.latitude + delay * AppServices.fastMath.sine(fix.angleDelta);
                        fix.longitude = fix.longitude + delay * AppServices.fastMath.cosineDegrees(fix.angleDelta) / cosine;
                    }

                    fix.touch();
                } else {
                    // Mutates the current last-position object itself: it is touched, given status
                    // 1 and pushed again.
                    fix = previousFix;
                    fix.touch();
                    fix.status = 1;
                }
                Core.getInstance().events.markFixReceived();
                Core.getInstance().events.updatePosition(fix, false, -1);
                delayed = true;
            } else {
                if (sentence.startsWith("$GPGGA")) {
                    csv.setInput(sentence);
					csv.nextToken(); // Encoding
                    csv.nextToken(); // Time
                    csv.nextToken(); // Lat
                    csv.nextToken(); // Lat cardinal
                    csv.nextToken(); // Lon
                    csv.nextToken(); // Lon cardinal
                    // Skips the seventh comma field; the eighth field becomes fixQuality and the
                    // ninth becomes altitude, and an empty field resets each to its default.
                    csv.nextToken();
                    String quality = csv.nextToken();
                    String alt = csv.nextToken();
                    if (alt.length() > 0) {
                        altitude = Float.parseFloat(alt);
                    } else {
                        altitude = 0;
                    }

                    if (quality.length() > 0) {
                        fixQuality = Integer.parseInt(quality);
                    } else {
                        fixQuality = -1;
                    }
                } else if (sentence.startsWith("$GPGSV")) {
                    // Drop the checksum
                    sentence = sentence.substring(0, sentence.length() - 3);
                    csv.setInput(sentence);
					csv.nextToken(); // Encoding
                    // These are the count of messages in the cycle and this message's number; the
                    // next field is the satellite count.
                    int total = csv.nextInt();
                    int which = csv.nextInt();
                    // Up to four satellites per message. For example, 10 satellites on message 3
                    // gives min(4, 10 - 8) = 2.
                    int snrs = Math.min(4, csv.nextInt() - ((which - 1) * 4));
                    // Skips the first satellite's three fields before its SNR; each later
                    // satellite's three fields are skipped inside the loop.
                    csv.nextToken();
                    csv.nextToken();
                    csv.nextToken();
                    for (int q = 0; q < snrs; q++) {
                        String snr = csv.nextToken();
                        // Empty SNR fields are left out of both the sum and the count.
                        if (!snr.equals("")) {
                            snrCount++;
                            snrSum = snrSum + Integer.parseInt(snr);
                        }
                        if (q < snrs - 1) {
                            csv.nextToken();
                            csv.nextToken();
                            csv.nextToken();
                        }
                    }
                    // On the cycle's last message the average is taken with integer division, so
                    // 30, 40 and 45 give 115 / 3 = 38. If the cycle had no SNR values, avgSnr
                    // keeps its old value.
                    if (total == which) {
                        if (snrCount > 0) {
                            avgSnr = snrSum / snrCount;
                            snrSum = 0;
                            snrCount = 0;
                        }
                    }
                }
            }
        } catch (Exception x) {
            // Totals already added by a failing GSV sentence stay in snrSum and snrCount.
            Log.e(TAG, "parseString " + sentence, x);
            return false;
        }

        return delayed;
    }

    /**
     * Reads a ddmm.mmmm or dddmm.mmmm value as degrees. For example, "5912.3456" gives 59 +
     * 12.3456 / 60 ≈ 59.2058. If the point is at index 3 or lower, or missing, the result is 0.
     */
    private static float parseCoordinate(String coordinate) {
        float timeFix = 0;
        try {
            int pointAt = coordinate.indexOf('.');
            if (pointAt > 3) {
                // Degrees before the minutes, minutes are the last two digits before the point
                timeFix = Integer.parseInt(coordinate.substring(0, pointAt - 2));
                timeFix = timeFix + Float.parseFloat(coordinate.substring(pointAt - 2)) / 60f;
            }
        } catch (Exception e) {
            Log.w(TAG, "parsePos " + coordinate, e);
            // Rethrown after logging, so parseSentence's handler rejects the whole sentence.
            throw e;
        }
        return timeFix;
    }
}

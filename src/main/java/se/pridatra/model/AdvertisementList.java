package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;

/** Maintains a list of currently active advertisements received from the server,
    and performs persistance of this list on the device. */
public final class AdvertisementList {
    /** Lock used to make the class a singleton. */
    private static Object lock = new Object();
    /** Singleton instance, lazily instantiated when needed. */
    private static AdvertisementList instance = null;

    /** Vector of all (persistently stored) inline advertisements. */
    public Vector advertisements;

    /////////////////////////////////////////////////////////////////////////////////

    /** Reconstitutes the vector from the current marshalled contents of some ByteStore. */
    private AdvertisementList() {
        advertisements = new Vector();
        try {
            // ByteStore slot 14 is also the one removeAndSave writes, so the load and save layouts
            // must stay in step.
            byte[] data = ByteStore.load(14);
            if (data != null) {
                CountingDataInputStream dis = new CountingDataInputStream(data, false);
                // The version is stored as an ASCII digit, so '9' becomes 9 and is handed to every
                // Page read below.
                int version = dis.read() - '0';
                int numLoadedAds = dis.readShort();
                // Seconds since the epoch, passed to each Page as the load time.
                int now = (int)(System.currentTimeMillis()/1000);
                for (int i = 0; i < numLoadedAds; i++) {
                    Page inlinead = new Page(dis, now, version, false, false);
                    advertisements.addElement(inlinead);
                }
            }
        }
        catch (Throwable e) {
            AppServices.logger.logError("AdvertisementList", e);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    /**
     * This is the starting point for retrieving the list instance, as it is a
     * Singleton.
     */
     public static AdvertisementList getInstance() {
         // Locking on the shared object keeps two threads from each building an instance and
         // loading the store twice.
         synchronized(lock) {
             if (instance == null)
                 instance = new AdvertisementList();
             return instance;
         }
     }

     /////////////////////////////////////////////////////////////////////////////////

    /** Deletes the specified ad from the vector AND writes the modified vector to the record store.
        @param  inlinead ad to remove
        @throws  IOException in case anything goes wrong with the inner output stream
    */
    public final void removeAndSave(Place inlinead) throws IOException {
        // removeElement uses equals, and at most the first match is dropped; nothing is removed if
        // the ad is absent, yet the list is still rewritten.
        advertisements.removeElement(inlinead);
        ProtocolWriter pw = new ProtocolWriter();
        // Written as the character '9' so the constructor's read() - '0' yields 9.
        pw.write('9'); //NOTE: version '9'
        int numAds = advertisements.size();
        pw.writeShort(numAds);
        for (int i = 0; i < numAds; i++)
            ((Page)advertisements.elementAt(i)).writeSummary(pw);
        // Overwrites slot 14 with the whole list, in the same layout the constructor reads.
        ByteStore.store(14, pw.toByteArray(), true);
    }

}

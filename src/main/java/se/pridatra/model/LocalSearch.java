/*
 * Sends a local or online search and parses the server's streamed reply into Page parts and
 * MessageEntry hits, keeping a PlaceList that is rebuilt on demand. search or searchAt creates a
 * ServerRequest with this object as callback; onResultReceived reads typed records until a zero
 * byte, changes hits and result, sets dirty and calls notifyListener. getResult runs buildResult,
 * which sorts the hits and merges them into result after the parts. read and write must handle
 * fields in the same order, and write refuses while hits, a listener or a request exist.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Shape;
import se.pridatra.util.Utils;

/** Represents a local search and its incrementally parsed result. */
public class LocalSearch implements ResponseListener, Streamable {

    private String label = null;
    private String note = null;
    /**
     * Set by searchAt from the query's filter and handed to each PlaceList and MessageEntry built
     * from a reply.
     */
    private Place destination = null;

    private ResponseListener listener = null;
    private ServerRequest request = null;

    /**
     * Replaced by a fresh PlaceList on each reply; hits holds the MessageEntry records until
     * buildResult merges them in.
     */
    private PlaceList result = null;
    private Vector hits = null;
    /**
     * Index at which the next type-1 Page is inserted, so parts keep their arrival order.
     */
    private int count = 0;
    private int resultCount = 0;
    /**
     * Number of leading parts that buildResult keeps before adding hits again; each Page raises it
     * and pause sets it to resultCount.
     */
    private int offset = 0;
    /**
     * Set on every change to hits or parts; buildResult does its work only while it is set, then
     * clears it.
     */
    private boolean dirty = false;
    private boolean localOnly = false;
    private boolean loaded = false;
    private boolean paused = false;
    /**
     * Set by buildResult when it stops at a remote hit; hasMoreResults reads it.
     */
    private boolean truncated = false;
    private boolean streaming = false;

    ///////////////////////////////////////////////////////////////////////////

    public LocalSearch() {
    }

    public LocalSearch(ResponseListener receiver, String label, boolean streaming) {
        this.listener = receiver;
        this.label = label;
        // With streaming set, notifyListener sends only the finished PlaceList; otherwise it sends
        // this object on every update.
        this.streaming = streaming;
    }

    ///////////////////////////////////////////////////////////////////////////

    /** {@inheritDoc} */
    @Override
    public final Streamable read(CountingDataInputStream dis) throws IOException {
        // Version byte is skipped; write always emits 0.
        dis.readByte(); //version
        count = dis.readInt();
        resultCount = dis.readInt();
        localOnly = dis.readBoolean();
        streaming = dis.readBoolean();
        truncated = dis.readBoolean();
        // Each optional field comes after a presence flag, in the same order write uses.
        if (dis.readBoolean())
            result = (PlaceList)(new PlaceList()).read(dis);
        dirty = dis.readBoolean();
        offset = dis.readInt();
        if (dis.readBoolean())
            label = dis.readString();
        if (dis.readBoolean())
            destination = (Place)(new Place()).read(dis);
        loaded = dis.readBoolean();
        if (dis.readBoolean())
            note = dis.readString();
        paused = dis.readBoolean();
        return this;
    }


    /** {@inheritDoc} */
    @Override
    public final void write(ProtocolWriter pw) throws IOException {
        // write sends the hit vector, listener and request nowhere, so it throws while any of them
        // is set; the request check runs after result and dirty have already been written to pw.
        if (hits != null)
            throw new IOException("Cannot clone if a allHits vector has been instanciated");
        if (listener != null)
            throw new IOException("Cannot clone if a DataReceiver has been instanciated");
        pw.writeByte(0); //version
        pw.writeInt(count);
        pw.writeInt(resultCount);
        pw.writeBoolean(localOnly);
        pw.writeBoolean(streaming);
        pw.writeBoolean(truncated);
        pw.writeBoolean(result != null);
        if (result != null)
            result.write(pw);
        pw.writeBoolean(dirty);
        if (request != null)
            throw new IOException("Cannot clone if a Loader has been instanciated");
        pw.writeInt(offset);
        // An empty label is written as absent, so read leaves label null rather than empty.
        if (label != null && label.length() > 0) {
            pw.writeBoolean(true);
            pw.writeString(label);
        }
        else {
             pw.writeBoolean(false);
        }
        pw.writeBoolean(destination != null);
        if (destination != null)
            destination.write(pw);
        pw.writeBoolean(loaded);
        if (note != null && note.length() > 0) {
            pw.writeBoolean(true);
            pw.writeString(note);
        }
        else {
            pw.writeBoolean(false);
        }
        pw.writeBoolean(paused);
    }

    ///////////////////////////////////////////////////////////////////////////

    //getters and setters

    /** @return  may be null. */
    public final String getLabel() {
        return label;
    }

    /** @return true if we have attained complete results for this search. */
    public final boolean isLoaded() {
        return loaded;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final boolean hasMoreResults() {
        // True only when buildResult stopped at a remote hit and the search is not limited to
        // local results.
        return truncated && !localOnly;
    }

    public final void markLocalOnly(boolean localOnly) {
        this.localOnly = true;
        this.dirty = true;
    }

    public final void searchAt(SearchQuery query, int limit) {
        // destination must be set before the request, since each reply is built around it.
        destination = query.filter;
        request = ServerRequest.createLocalSearch(query, limit, this);
    }

    public final void search(String filter, GpsFix position, int limit) {
        request = ServerRequest.createOnlineSearch(filter, position, limit, this);
    }

    @Override
    public final void onResultReceived(ServerRequest request, int code, Object obj) {
        try {
            String queryString = null;
            RecentDestinations rd = RecentDestinations.INSTANCE;
            // Code 36 carries the query text as payload and code 15 carries a SearchQuery; for
            // code 36 the text goes into bucket 6 of RecentDestinations on the first hit.
            if (code == 36)
                queryString = (String)request.payload;
            else if (code == 15)
                queryString = ((SearchQuery)request.payload).pattern;

            // Shapes from type-4 records go into this vector, which each later MessageEntry
            // receives.
            Vector shapes = new Vector();
            result = new PlaceList(destination, false);
            hits = new Vector();

            result.sortOrder = 0;
            CountingDataInputStream dis = (CountingDataInputStream)obj;
            int hitIndex = 0;
            boolean main = dis.readBoolean();
            byte json = dis.readByte();
            boolean historySaved = false;
            boolean allRemote = true;
            // Record types: 0 ends the list, 2 is a hit, 3 removes a hit by id, 1 is a Page part,
            // 4 is a shape, -1 is an error passed to the listener; any other type reads no more
            // bytes.
            while (true) {
                byte addrType = dis.readByte();

                if (addrType == 0)
                    break;

                if (addrType == 2) {
                    if (!historySaved && queryString != null && queryString.length() > 0 && code == 36) {
                        historySaved = true;
                        rd.add(6, queryString);
                    }
                    MessageEntry hit = new MessageEntry(destination, dis, main, json, shapes, hitIndex);
                    hitIndex++;

                    hits.addElement(hit);
                    dirty = true;
                    // A timestamp below 3L << 32 (12884901888) marks a local hit: it clears
                    // allRemote and notifies at once, while hits at or above it are only reported
                    // when the reply ends.
                    if (hit.getTimestamp() < (3L << 32)) {
                        allRemote = false;
                        notifyListener(code);
                    }
                }
                else if (addrType == 3) {
                    int nid = dis.readInt();
                    // Notifies only when the result already has parts.
                    removeHit(nid);
                    dirty = true;
                    if (result.partCount() > 0)
                        notifyListener(code);
                }
                else if (addrType == 1) {
                    // Parts are read in format version 9 and ranked -1.
                    Page contact = new Page(dis, 0, 9, false, true);
                    contact.rank = -1;
                    result.insertPart(contact, count);
                    count++;
                    offset++;
                    dirty = true;
                    notifyListener(code);
                }
                else if (addrType == 4) {
                    shapes.addElement(new Shape(dis, shapes));
                }
                else if (addrType == -1) {
                    byte errCode = dis.readByte();
                    String errMsg = dis.readShortString();
                    listener.onRequestError(request, code, errCode, errMsg);
                }
            }

            // Trailer after the end marker: one skipped byte, the heading, then an origin flag: 0
            // for no origin, 1 for an origin and radius, above 1 for the same but locked.
            dis.readByte();
            result.heading = dis.readInt();
            byte originValidUntil = dis.readByte();
            if (originValidUntil > 0) {
                //(origin, radius)
                result.locked = originValidUntil > 1;
                int latitude = dis.readInt();
                int longitude = dis.readInt();
                result.origin = new GeoPoint(latitude, longitude);
                result.radius = dis.readInt();
            }
            result.setExpiry(dis.readShort());
            result.label = dis.readString();
            result.caption = dis.readShortString();

            // With no local hit, including a reply with no hits at all, localOnly is set, so
            // hasMoreResults becomes false.
            if (allRemote)
                localOnly = true;
            loaded = true;
            dirty = true;

            notifyListener(code);
        }
        catch (IOException e) {
            AppServices.logger.logError("Failed to parse local search response", e);
            // A parse failure is reported as error code -10, which goes to the listener or the
            // log.
            onRequestError(request, code, (byte) -10, null);
        }
    }

    /** Passes the current state of the search to the listener, if any. */
    private void notifyListener(int code) {
        if (listener != null) {
            // Streaming listeners get only the finished PlaceList, once loaded; others get this
            // search on every update unless paused.
            if (streaming) {
                if (loaded) {
                    // localOnly is forced before buildResult, so a streamed result is never cut
                    // short at a remote hit.
                    localOnly = true;
                    buildResult();
                    listener.onResultReceived(null, code, result);
                }
            }
            else if (!paused) {
                listener.onResultReceived(null, code, this);
            }
        }
    }


    @Override
    public final void onRequestError(ServerRequest request, int code, byte errorCode, Object extra) {
        if (listener != null) {
            listener.onRequestError(request, code, errorCode, extra);
        }
        else {
            AppServices.logger.log("ASM.reqFailed "+errorCode);
        }
    }

    public final void setListener(ResponseListener lr) {
       this.listener = lr;
    }

    /** Builds the result unless paused, and returns it. */
    public final PlaceList getResult() {
        // While paused, the last built result is returned unchanged, and resultCount is still
        // taken from it.
        if (!paused)
            buildResult();
        resultCount = result.partCount();
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////

    private void buildResult() {
        if (dirty) {
            truncated = false;
            // Example: with offset 2 and three sorted hits of which the second is remote and
            // localOnly is false, the result keeps its first 2 parts, gains the first hit, and
            // truncated becomes true.
            Utils.sortVector(hits, 5);
            result.setSortOrder(5);
            result.truncateParts(offset);
            for (int i = 0; i < hits.size(); i++) {
                Place hit = (Place)hits.elementAt(i);
                if (hit instanceof MessageEntry) {
                    MessageEntry notice = (MessageEntry)hit;
                    if (!localOnly && notice.timestamp >= (3L << 32)) {
                        truncated = true;
                        break;
                    }
                    result.addNotice(notice);
                }
                else
                    result.addPart(hit);
            }
            dirty = false;
        }
    }

    /**
     * Matches the id against rank and removes only the first match.
     */
    private void removeHit(int nid) {
        for (int i = 0; i < hits.size(); i++) {
            if (((Place)hits.elementAt(i)).rank == nid) {
                hits.removeElementAt(i);
                break;
            }
        }
    }

    public final void pause() {
        paused = true;
        // The parts counted at the last getResult survive later rebuilds once resumed.
        offset = resultCount;
    }
    public final void resume() {
        paused = false;
    }

    public final void cancel() {
        // The request is cancelled only while the reply is still loading.
        if (!loaded)
            request.cancel();
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final Place getDestination() {
        return destination;
    }

}

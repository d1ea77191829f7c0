package prirotor;

import com.app.encoding.LineReader;
import com.app.encoding.Streams;
import com.app.encoding.StringUtils;
import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.config.DataLoader;
import prirotor.config.ObjectList;
import prirotor.a.ChunkReader;
import prirotor.a.EncryptedStreamReader;
import prirotor.a.HeaderParser;
import prirotor.placeholder.Placeholder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Loads datasets over HTTP from the PriroTorServer2_0 service. Open, root, dynamic and tile
 * requests are asynchronous, and their replies arrive through onResponse or onFailure.
 */
final class TileLoaderRemote extends Source implements DataListener {
  private static final Logger log = Logger.forTag("prirotor.TileLoaderRemote");

  private final String serverUrl;
  private final boolean secure;
  private final int appId;
  private final String sessionKey;
  private final String cacheKey;
  private final boolean offline;
  private final DataListener reconnectListener;
  private final Placeholder options;
  private final ObjectList pendingRequests = new ObjectList();
  private String handle = null;  // access handle, null while no handle is held
  private long lastOpenTime = 0;
  private String reopenQuery = null;  // query of the last reopen request
  private boolean closed = false;
  private String lastResponse = "";
  private boolean cacheWarned = false;

  TileLoaderRemote(String serverUrl, String codekey, int appId, DataListener reconnectListener, Placeholder options, boolean open) throws RouteException {
    // trim off path before db name
    super(serverUrl, pathAfterGeodata(serverUrl));

    // requests go to the PriroTorServer2_0 service next to geodata/
    this.serverUrl = serverUrl.substring(0, serverUrl.indexOf("geodata/")) + "PriroTorServer2_0";
    this.reconnectListener = reconnectListener;

    // extract session keys and cache keys
    String sessionKey, cacheKey = null;

    // A null or empty codekey becomes a single space, so charAt(0) below is safe. It then gives a
    // non-secure session with key "".
    codekey = (codekey == null || codekey.length() == 0) ? " " : codekey;
    switch (codekey.charAt(0)) {
      case 'M': // M<session code>[|C<cache key>]
        String[] codes = StringUtils.split(codekey.substring(1), '|');
        codekey = codes[0];
        // Only an optional second '|' part starting with 'C' sets a cache key. For example,
        // "MSabc|Cxyz" gives session "Sabc" and cache key "xyz".
        if (codes.length > 1 && codes[1].charAt(0) == 'C') {
          cacheKey = codes[1].substring(1);
        }
    }

    // interpret session data
    secure = codekey.charAt(0) == 'S';
    sessionKey = codekey.substring(1);

    // extract other keys
    this.cacheKey = cacheKey;
    this.sessionKey = sessionKey;
    this.appId = appId;
    this.options = options;
    // The flag is the inverse of open. Server requests are only sent when it is true.
    this.offline = !open;
  }

  /** returns the part of the serverUrl which is after the first occurance of "/geodata/" */
  private static String pathAfterGeodata(String serverUrl) {
    final int index = serverUrl.indexOf("/geodata/") + "/geodata/".length();
    // indexOf returns -1 when "/geodata/" is missing, which makes index smaller than the marker
    // length.
    if (index < "/geodata/".length()) {
      throw new IllegalArgumentException("Illegal url " + serverUrl + " (must contain /geodata/)");
    }
    return serverUrl.substring(index);
  }

  @Override
  public final boolean isRemote() {
    return true;
  }

  @Override
  public synchronized final String open() throws RouteException {
    datasetNames.setSize(0);
    lastResponse = "";

    if (offline) {
      // send a "database open" request and wait for the reply
      state = 1;

      // request handle and ds list
      String query = "db=" + databasePath + "&appid=" + appId + "&key=" + sessionKey;

      // In secure mode an http URL is rewritten to https. Other schemes pass through unchanged.
      final String connection = (secure & serverUrl.startsWith("http:")) ? ("https" + serverUrl.substring(4)) : serverUrl;

      // send the query
      DataLoader.getInstance().enqueue(connection + "/DatabaseOpen", query, false, this, "odbid", null, null, false);

      // wait for the asynchronous request to complete
      try {
        // The loop waits until onResponse or onFailure moves the state off 1 and calls notifyAll.
        // An interrupt ends the wait early, and the state check below then fails the open.
        while (getState() == 1) {
          wait();
        }
      }
      catch (InterruptedException e) {}

      if (getState() != 0) {
        throw new RouteException("Failed to open " + getName() + ": " + errorMessage);
      }
    } else {
      state = 0;
    }

    // Open complete
    return lastResponse;
  }

  @Override
  protected final void close() {
    closed = true;

    // DatabaseClose is sent only from the open state. Setting state 1 afterwards stops a second
    // close from sending again.
    if (state == 0) {
      if (offline) {
        String query = "handle=" + handle;
        DataLoader.getInstance().enqueueUncached(serverUrl + "/DatabaseClose", query, false, null, null);
      }
      state = 1;
    }
  }

// -- handshake with server

  private static LineReader openReplyReader(InputStream in) {
    LineReader rdr;
    try {
      // The server reply is read as ISO-8859-1. The platform default charset is used only if that
      // encoding is unavailable.
      rdr = new LineReader(new InputStreamReader(in, "ISO-8859-1"));
    } catch (UnsupportedEncodingException e) {
      rdr = new LineReader(new InputStreamReader(in));
    }
    return rdr;
  }

  /** pick out status, handle, ds listing, message and version from server reply to "Database Open" */
  private static void readOpenReply(InputStream in, StringBuffer status, StringBuffer handle, StringBuffer datasets, StringBuffer message, StringBuffer version) {
    try {
      LineReader rdr = openReplyReader(in);
      // The reply layout is status, handle and dataset list on one line each, then message lines
      // up to "<EOM>", then an optional version line.
      status.append(rdr.readLine());
      handle.append(rdr.readLine());
      datasets.append(rdr.readLine());

      String line = rdr.readLine();
      while (!line.equals("<EOM>")) {
        message.append(line);
        // End of stream before "<EOM>" is an invalid reply. An empty status then makes open report
        // failure.
        if (rdr.isEof()) {
          throw new IOException("Invalid reply from database open");
        }

        line = rdr.readLine();
      }

      if (!rdr.isEof()) {
        version.append(rdr.readLine());
      }
    } catch (IOException e) {
      status.setLength(0);
      log.errorWithCause("Failed to open database", e);
    }
  }

// -- Load methods

  @Override
  public final void loadRoot(GeoDataset dataset) {
    String name = dataset.getName();
    String query = "handle=" + handle + "&ds=" + name;

    // The root of a dataset is tile row 1, column 0, the same as the local loader's "1.rlib".
    final String masterKey = tileKey(name, 1, 0);

    if (offline) {
      DataLoader.getInstance().enqueue(serverUrl + "/DatasetOpen", query, false, masterKey, (byte) 1, this, dataset, options, false);
    } else {
      throw new RuntimeException("offline and no data in getRoot");
    }
  }

  /** reconnects to the database if the handle is older than a minute */
  private synchronized void refreshHandle() {
    // reopen if we hve lost the key
    if (offline && handle != null && System.currentTimeMillis() - lastOpenTime > 60000) {
      String connectString = "db=" + databasePath + "&appid=" + appId + "&key=" + sessionKey + "&oldhandle=" + handle;

      handle = null; // reset db handle
      reopenQuery = connectString;

      DataLoader.getInstance().enqueue(serverUrl + "/DatabaseOpen", connectString, false, this, "rdbid");
    }
  }

  private synchronized void resendPending() {
    try {
      for (int i = 0; i < pendingRequests.size(); i++) {
        Object[] data = (Object[]) pendingRequests.get(i);

        GeoDataset dataset = (GeoDataset) data[2];
        String query = (String) data[3];

        // A root request is re-issued in full. A dynamic request keeps its query and only the
        // handle value is swapped.
        if (dataset != null && query == null) {
          // if someone loads root data, the request is repeated from the
          // scratch
          loadRoot(dataset);
        } else {
          // in case of dynamic data, we need to substitute the old handle
          // for the new. The old one is replaced by the new one.
          String newHandle = handle;

          // replace old handle
          int firstPos = query.indexOf("handle=") + "handle=".length();
          // This assumes "handle=" is followed by '&'. Queries built by loadDynamicData always
          // have "&ds=" after the handle.
          int secondPos = query.indexOf("&", firstPos);

          query = query.substring(0, firstPos) + newHandle + query.substring(secondPos);

          sendDynamic(query, data);
        }
      }
    } finally {
      // The queue is cleared even if a resend throws, so a failing entry is not retried forever.
      pendingRequests.clear();
    }
  }

  private synchronized void addPending(Object ref, DataListener l, GeoDataset dataSet, String query) {
    pendingRequests.add(new Object[]{ref, l, dataSet, query});

    // without a handle the queued requests are sent when the new handle arrives
    if (handle != null) {
      // If no handle is held, the entry waits in the queue until the "rdbid" reply calls
      // resendPending.
      resendPending(); // we have a handle already, go on an send
    }
  }
  
  /** @return true if the error was handled */
  private boolean handleErrorCode(int code, final Object ref, DataListener l, final GeoDataset dataSet, final String query) {
    final boolean dynamicData = (query != null);
    // Look for error messages indicating trouble
    if ((code >= 999990) && (code <= 999999)) {
      if (code == 999996 || (code == 999998 && dynamicData)) {
        // out of date key, refresh and re-try
        refreshHandle();

        // if the query does not change, we can resend the exact data.
        addPending(ref, l, dataSet, query);
      } else {
        if (l != null) {
          l.onFailure(SENTINEL, ref, null, "Failed to load data");
        } else {
          // Without a listener the failure goes to the dataset. 999997 is reported as "Not found".
          dataSet.markFailed(code == 999997 ? "Not found" : ("code=" + code));
        }
      }

      if (ref == null) {
        tileKey(dataSet.getName(), 1, 0);
      }
      return true;
    }
    return false;
  }

  @Override
  public final void loadDynamicData(GeoDataset dataset, String[] fields, String[] tags, Object ref, DataListener l) {
    if (offline) {
      StringBuffer query = new StringBuffer();
      query.append("handle=");
      query.append(handle);
      query.append("&ds=");
      query.append(dataset.getName());

      for (int i = 0; i < fields.length; i++) {
        query.append('&');
        query.append(fields[i]);
        query.append('=');
        query.append(LineReader.urlEncode(tags[i]));
      }

      String queryString = query.toString();
      sendDynamic(queryString, new Object[]{ref, l, dataset, queryString});
    } else {
      throw new RuntimeException("dynamic data not available in offline mode");
    }
  }

  private void sendDynamic(String query, Object[] data) {
    DataLoader.getInstance().enqueueUncached(serverUrl + "/DatasetDynamic", query, false, this, data);
  }

  // -- Raster Loading

  @Override
  protected final void processTileRequest(RegionNode tile) {
    // get dataset id shared by all lods
    String datasetId = tile.getLoader().getName();

    // walk the chain of tiles
    while (tile != null) {
      tileKey(datasetId, tile.getLevel(), tile.getAbsoluteIndex());

      tile = (RegionNode) tile.getParent();
    }
  }

  /**
   * @return query for the tile request, null if no handle is held
   */
  private synchronized String buildTileQuery(NodeKey masterJob) {
    // A null return means no request is sent. The job stays at its status and is picked up again
    // later.
    if (handle == null) {
      return null;
    }

    // fill buffer with this jobs params
    IterationState state = masterJob.sinkA;

    StringBuffer query = new StringBuffer(200);
    query.append("handle=");
    query.append(handle);
    query.append('&');

    query.append("ds=");
    query.append(masterJob.parent.getLoader().getName());
    query.append('&');

    int v = masterJob.parent.getLoader().getDetailLevel();
    if (v != 0) {
      query.append("v=");
      query.append(v);
      query.append('&');
    }

    query.append("bounds=");
    // The bounds are sent as lower x+y then upper x+y, joined with '+'.
    query.append(state.lowerBounds[0]);
    query.append('+');
    query.append(state.lowerBounds[1]);
    query.append('+');
    query.append(state.upperBounds[0]);
    query.append('+');
    query.append(state.upperBounds[1]);
    query.append('&');

    query.append("level=");
    query.append(state.startIndex);
    query.append('&');

    query.append("tileinfo=");

    // used as id and agreed structure for created jobs

    IterationState tileParams = new IterationState();
    tileParams.startIndex = state.startIndex;
    tileParams.lowerBounds = state.lowerBounds;
    tileParams.upperBounds = state.upperBounds;

    // The master job and every node added below share this object. The reply's ref is then matched
    // back to them by identity.
    masterJob.sinkB = tileParams;

    int count = 0;
    // build part of query arguments with parameters specific for each node
    for (int i = 0; i < jobs.size(); i++) {
      NodeKey node = (NodeKey) jobs.get(i);
      // Only nodes with the same visibility state are bundled, either the master job itself or
      // nodes still waiting (status 0).
      if (node.sinkA != state || !(node == masterJob || node.depthTag == 0)) {
        continue; // not a node we want to send a message for
      }

      RegionNode tile = node.parent;
      final int dimension = tile.getDimension();
      short oid = tile.findChildIndex(node.row, node.col);
      // Children that already exist are skipped, so no tile is requested twice.
      if (tile.childAt(oid) != null) continue;

      int[] lb = new int[dimension];
      tile.readParentRange(oid, lb);
      int[] ub = new int[dimension];
      tile.readChildRange(oid, ub);

      // add lower bounds, upper bounds, level, row and col
      if (count > 0) {
        query.append('+');
      }
      query.append(lb[0]);
      query.append('+');
      query.append(lb[1]);
      query.append('+');
      query.append(ub[0]);
      query.append('+');
      query.append(ub[1]);
      query.append('+');
      // Each tile entry has seven '+'-separated numbers: lower x, lower y, upper x, upper y, level
      // minus one, row, col.
      query.append(tile.getTileLevel() - 1);
      query.append('+');
      query.append(node.row);
      query.append('+');
      query.append(node.col);

      // Status 2 marks the node as requested. Its sinkB ties it to this request's reply.
      node.depthTag = 2;
      node.sinkB = tileParams;
      count++;

      // at most 25 tiles per request
      if (count >= 25) break;
    }

    return query.toString();
  }

  @Override
  protected final NodeKey jobAt(int index) {
    // Until the open reply supplies a handle, no jobs are handed out, because every tile query
    // needs the handle.
    if (offline && (index == 0) && handle == null) {
      // refuse to provide any jobs at first until server has handed out a handle
      return null;
    }

    return super.jobAt(index);
  }
  /**
   * Adds jobs for the children of the loaded tile which overlap the visible
   * bounds or the requested tile bounds of masterJob, then lowers the level
   * of the visibility criteria if needed.
   *
   * @param tile  tile just created from the loaded data
   * @param masterJob  job which requested the tile
   */
  private synchronized void addTilesForJob(Cluster tile, NodeKey masterJob) {
    RegionNode overview = (RegionNode) tile;

    // loading criteria of this job
    IterationState visibilityState = masterJob.sinkA;
    IterationState tileParams = masterJob.sinkB;

    // Children are only looked at while either criterion asks for a finer level than this tile.
    if (tile != null && ((visibilityState.startIndex < overview.getTileLevel()) || (tileParams.startIndex < overview.getTileLevel()))) {
      final int dimension = overview.getDimension();

      // check the bounds of all children not yet loaded
      for (short n = 0; n < overview.childCount(); n++) {
        if (overview.childAt(n) == null) {
          int[] lb = new int[dimension];
          int[] ub = new int[dimension];

          overview.readParentRange(n, lb);
          overview.readChildRange(n, ub);

          int matchState = 0;

          if (tileParams.startIndex < overview.getTileLevel() &&
              EdgeUtil.isBoxOverlap(tileParams.lowerBounds, tileParams.upperBounds, lb, ub)) {
            // An overlap with the requested tile bounds wins over plain visibility. Such a job
            // gets status 2 and shares tileParams, so the tiles already coming in this reply can
            // match it.
            matchState = 2;
          } else if (visibilityState.startIndex < overview.getTileLevel() &&
                     EdgeUtil.isBoxOverlap(visibilityState.lowerBounds, visibilityState.upperBounds, lb, ub)) {
            matchState = 0;
          } else {
            // no match
            continue;
          }

          // create a new job state
          NodeKey job = new NodeKey(overview, overview.getClassId(n), overview.getTypeId(n), n);
          job.sinkA = visibilityState;
          job.sinkB = matchState == 2 ? tileParams : null;
          job.depthTag = matchState; // tileInfo match = 2 : visible = 0

          // replace an equal job, otherwise append the new one
          int i;
          // sameAs decides equality. An existing equal job is replaced, so the list never holds
          // duplicates.
          for (i = 0; i < jobs.size() && !((NodeKey) jobs.get(i)).sameAs(job); i++) {
          }
          if (i == jobs.size()) {
            jobs.add(job);
          } else {
            jobs.set(i, job);
          }
        }
      }
    }

    // lower the level of the visibility criteria if needed
    int newLod = computeLevel(visibilityState);
    // The level is only ever lowered. reset restarts the iteration for the new level.
    if (newLod < visibilityState.startIndex) {
      visibilityState.startIndex = (short) newLod;
      visibilityState.reset();
    }
  }
  
  /**
   * @return key of the created tile, or null if no waiting job matches the tile
   * 
   * @throws RouteException     If failed to parse response.
   */
  private final String findJobAndParse(byte[] buffer, int bufferSize, int tileRow, int tileCol, GeoDataset dataset) throws RouteException {
    ChunkReader data = new ChunkReader(buffer, bufferSize);
    NodeKey matchingJob = null;

    synchronized (this) { // the job may still be invalid when msg is read
      // find matching job
      for (int i = 0; i < jobs.size(); i++) {
        NodeKey job = ((NodeKey) jobs.get(i));
        boolean colMatches = job.col == tileCol;
        boolean rowMatches = job.row == tileRow;
        boolean datasetMatches = job.parent.getLoader() == dataset;
        // Only jobs with a request in flight (sinkB set) can take a tile. Stale or unrelated tiles
        // give null and are dropped.
        boolean hasRequest = job.sinkB != null; // only jobs with a pending tile request

        if (colMatches && rowMatches && datasetMatches && hasRequest) {
          matchingJob = job;
          break;
        }
      }

      // missing matching job
      // this can just as well be that we are waiting for a different tile, ignore
      if (matchingJob == null) {
        return null;
      }
    }

    // The tile is built outside the lock. Only the job lookup is synchronized.
    Cluster thisTile = matchingJob.parent.getChild(matchingJob.index, data);
    matchingJob.tile = (RegionNode) thisTile;
    matchingJob.depthTag = 4;
    addTilesForJob(thisTile, matchingJob);

    signalChange();

    return tileKey(matchingJob.parent.getLoader().getName(), matchingJob.row, matchingJob.col);
  }

  private void readTileStream(NodeKey job) throws IOException, RouteException {
    final InputStream fin = job.stream;

    // read tile headers until the reply ends
    byte[] length = new byte[10];
    // Each tile has a 10-byte header. A short header ends the reply.
    while (HeaderParser.readHeader(fin, length) == 10) {
      int chunkLength  = HeaderParser.readLength(length);

      // The length field can carry a status code instead of a size. In that case the rest of the
      // stream is dropped.
      if (handleStatusCode(job, chunkLength)) {
        fin.close();
        return;
      }

      // The chunk length must be between 0 and 200000 bytes before a buffer is allocated.
      if (chunkLength < 0 || chunkLength > 200000) {
        throw new RouteException("Read failed. Illegal data.");
      }

      // read compressed data
      byte[] buffer = new byte[chunkLength];
      if (Streams.readFully(fin, buffer, chunkLength) == chunkLength) {
        if (findJobAndParse(buffer, chunkLength, HeaderParser.readOffset(length), HeaderParser.readCount(length), job.parent.getLoader()) != null) {
          try {
            if (cacheKey != null) {
              // This runs only when a cache key was given. Errors here are logged, and only the
              // first non-memory error is reported.
              EncryptedStreamReader.encrypt(buffer, job.parent.getLoader().getName(), HeaderParser.readOffset(length), HeaderParser.readCount(length), sessionKey);
            }
            
            job.parent.getLoader().tileLoaded();

            // process the new tile
            processTileRequest(job.parent);
          }
          catch (java.lang.OutOfMemoryError e) {
            log.errorWithCause("TileLoader failed to cache", e);
          }
          catch (java.lang.Throwable e) {
            if (!cacheWarned) {
              log.errorWithCause("TileLoader failed to cache", e);
            }
            cacheWarned = true;
          }
        }
      } else {
        throw new RouteException("Read failed");
      }
    }
    fin.close();

    // Reply has no more tiles:
    if (job.depthTag == 3) {  // Just in case...
      log.warn("TileLoader invalid status");
      job.depthTag = 5;
    }

    // the stream is consumed
    job.stream = null;
  }

  @Override
  protected final void processJob(NodeKey job) throws IOException {
    try {
      switch (job.depthTag) {
        case 2:
          // Status 2 starts the request, and status 3 consumes a reply stream that onResponse has
          // attached.
          tileKey(job.parent.getLoader().getName(), job.row, job.col);
          if (cacheKey != null) {
            EncryptedStreamReader.encrypt(null, job.parent.getLoader().getName(), job.row, job.col, sessionKey);
          }

          processTileRequest(job.parent);

          // request tile data from the server
          if (offline) {
            String url = serverUrl + "/DatasetRead";
            String messageBody = buildTileQuery(job);
            IterationState params = job.sinkB;

            // send the request to the server
            if (messageBody != null) {
              // Bodies over 200 characters set the third argument of request to true.
              DataLoader.getInstance().enqueue(url, messageBody, messageBody.length() > 200, this, params);
            }
          } else {
            finishJob(job, null);
          }
          return;

        // -- Raster buffered
        case 3:
          readTileStream(job);
      }
    } catch (Throwable e) {
      job.depthTag = 5;
      if (job.stream != null) {
        job.stream.close();
        job.stream = null;
      }
      log.errorWithCause("TileLoader", e);
    }
  }

  private synchronized void cancelJobs() {
    for (int i = 0; i < jobs.size(); i++) {
      NodeKey job = (NodeKey) jobs.get(i);
      // Loaded jobs (status 4) keep their status. Every other job is marked failed, and all held
      // streams are closed.
      if (job.depthTag != 4) {
        job.depthTag = 5;
      }

      if (job.stream != null) {
        try {
          job.stream.close();
        } catch (IOException e) {}
        job.stream = null;
      }
    }
  }

  /** @return true if the code is a status code and was handled */
  private boolean handleStatusCode(NodeKey job, int code) {
    if ((code >= 999990) && (code <= 999999)) {
      if (code == 999996) {
        // out of date key, refresh and stop this read operation
        refreshHandle();
        synchronized (this) {
          for (short i = 0; i < jobs.size(); i++) {
            final NodeKey j = (NodeKey) jobs.get(i);
            // Every job that shared this request goes back to waiting, so it is requested again
            // once the handle is refreshed.
            if (j.sinkB == job.sinkB) {
              j.depthTag = 0;
            }
          }
        }
      } else {
        // something went wrong, cancel all jobs
        cancelJobs();

        // indicate failure somehow as well
        log.error("createTile: " + code);
      }
      return true;
    }
    return false;
  }
  
// -- handshakes for Task finalization

  @Override
  public final void onEvent(Object eventSource, Object ref, Object param, Object misc) {
    if (eventSource == DataLoader.SOURCE_EVENT) {
      // The refs are compared by identity. They are the same string literals passed to
      // requestWithOptions and request.
      if (ref == "odbid" || ref == "rdbid") {
        // database open, real time dataset info
        InputStream in = (InputStream) misc;

        try {
          final boolean reopen = ref == "rdbid";

          // read all response tokens from database open call
          StringBuffer status = new StringBuffer();
          StringBuffer handle = new StringBuffer();
          StringBuffer datasets = new StringBuffer();
          StringBuffer version = new StringBuffer();

          // The message lines from the reply go straight into errorMessage, so open can report
          // them.
          readOpenReply(in, status, handle, datasets, errorMessage, version);
          lastResponse = version.toString();

          synchronized (this) {
            // Only the first open moves the state and wakes the waiting open(). A reopen just
            // stores the new handle and time.
            if (!reopen) {
              TileLoaderRemote.this.handle = handle.toString();
              lastOpenTime = System.currentTimeMillis();

              String lstat = status.toString();

              if (lstat.equals("OK")) {
                // add all datasets names for later usage
                String[] ds = StringUtils.split(datasets.toString(), '|');
                for (int i = 0; i < ds.length; i++) {
                  String dataset = ds[i];
                  if (dataset.length() > 0) {
                    datasetNames.addElement(dataset);
                  }
                }

                // Open complete
                state = 0;
              } else if (lstat.equals("AccessDenied")) {
                state = 3;
              } else {
                state = 2;
              }

              // send notification
              notifyAll();
            } else {
              TileLoaderRemote.this.handle = handle.toString();
              lastOpenTime = System.currentTimeMillis();
            }
          }

          // After a reopen, the queued requests are resent with the new handle.
          if (ref == "rdbid") {
            resendPending();
          }
        } finally {
          try {
            in.close();
          } catch (IOException e) {
            log.errorWithCause("Failed to close InputStream in TileLoader", e);
          }
        }
      } else {
        synchronized (this) {
          // find any matching job
          boolean foundJob = false;
          final int idleJobCount = jobs.size();

          // check which task has completed to know if we are waiting for data
          for (int i = 0; i < idleJobCount; i++) {
            NodeKey layerJob = (NodeKey) jobs.get(i);
            // The reply belongs to the job whose sinkB is this request's ref, which buildTileQuery
            // set. The stream is kept and read later, when processJob sees status 3.
            if (layerJob.sinkB != ref) {
              continue;
            }

            if (layerJob.depthTag != 2) {
              log.warn("TileLoader wrong status 2");
            }

            layerJob.stream = (InputStream) misc; // hold on to stream for later load
            layerJob.depthTag = 3;

            foundJob = true;
            break;
          }
          if (!foundJob) {
            log.warn("TileLoader, missing matching job");
          }

          notifyAll();
        }
      }
    } else if (ref instanceof GeoDataset) {
      byte[] b = (byte[]) misc;

      GeoDataset dataset = (GeoDataset) ref;
      int length = HeaderParser.readLength(b);
      
      if (!handleErrorCode(length, null, null, dataset, null)) {
        // The root reply must hold the 10-byte header plus length bytes, with length at most
        // 200000.
        if (length < 0 || length > 200000 || length > b.length - 10) {
          dataset.markFailed("Illegal tile size");
          return;
        }
        
        final int HEADER_SIZE = 10;
        byte[] buffer = new byte[length];
        System.arraycopy(b, HEADER_SIZE, buffer, 0, length);
        dataset.open(new ChunkReader(buffer, length));
      }
    } else if (ref instanceof Object[]) {
      byte[] b = (byte[]) misc;

      // find dynamic data load pending later
      Object[] data = (Object[]) ref;
      Object userRef = data[0];
      DataListener l = (DataListener) data[1];
      GeoDataset dataset = (GeoDataset) data[2];
      final String query = (String) data[3];


      final int length = HeaderParser.readLength(b);
      if (!handleErrorCode(length, userRef, l, dataset, query)) {
        // The dynamic reply is parsed from the whole buffer after reset. The result replaces the
        // pending cluster under the root.
        ChunkReader p = new ChunkReader(b, b.length);
        try {
          p.reset();
        } catch (RouteException e) {
          log.errorWithCause("TileLoaderRemote, connector.offset throw", e);
          return;
        }

        final RegionNode root = (RegionNode) dataset.getRoot();
        try {
          Cluster res = root.getChild((short) 0, p);
          dataset.setPendingCluster(res);
          if (l != null) {
            l.onEvent(SENTINEL, userRef, null, null);
          }
        } catch (RouteException e) {
          if (l != null) {
            l.onFailure(SENTINEL, userRef, null, "Failed to load data");
          }
          log.errorWithCause("Failed to load dynamic tile", e);
        }
      }
    }
  }

  @Override
  public final void onFailure(Object eventSource, Object ref, Object misc, String text) {
    if (ref == "rdbid") {
      // re-open request failed, retry later
      log.error("Failed to reconnect!");
      // A failed reopen is sent again with the same query, but only while not closed.
      if (reconnectListener != null && !closed) {
        reconnectListener.onFailure("reconnect error", null, null, text);
        if (!closed) {
          DataLoader.getInstance().enqueue(serverUrl + "/DatabaseOpen", reopenQuery, false, this, "rdbid");
        }
      }
    } else if (ref instanceof GeoDataset) {
      GeoDataset dataset = (GeoDataset) ref;
      dataset.markFailed(text);
    } else if (ref instanceof Object[]) {
      Object[] data = (Object[]) ref;
      DataListener l = (DataListener) data[1];
      if (l != null) {
        l.onFailure(SENTINEL, data[0], null, "Failed to load data");
      }
    } else if (ref == "odbid") {
      // A failed first open must still wake open(). State 2 makes it throw with this text.
      synchronized (this) {
        errorMessage.setLength(0);
        errorMessage.append(text);
        state = 2;
        notifyAll();
      }
    }
  }
}

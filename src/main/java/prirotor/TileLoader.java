/*
 * Serves datasets from a local file store, reading tile files ending in ".rlib" under the database
 * path. open() fills datasetNames with every directory entry that holds a "1.rlib" root file, then
 * returns the version text. loadRoot and processJob read files through openStream, using a plain
 * reader when no key is set and an encrypted reader otherwise. openStream remembers paths it has
 * seen exist in knownFiles, and forgets a path when opening it fails.
 */
package prirotor;

import unnamed.AbstractFileSystem;
import unnamed.FileSystemFactory;
import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.a.EncryptedStreamReader;
import prirotor.a.PlainStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

final class TileLoader extends Source {
  private static final Logger log = Logger.forTag("prirotor.TileLoader");

  private final Hashtable knownFiles = new Hashtable();

  private final AbstractFileSystem fileStore;
  private final String key;

  public TileLoader(String serverUrl, String codekey, long readCost) throws RouteException {
    // path to database is url listed after the file system root
    super(serverUrl,
        toFileUrl(serverUrl)
            .substring(toFileUrl(serverUrl).indexOf(FileSystemFactory.getRootPath(toFileUrl(serverUrl)), "file:///".length()) +
            FileSystemFactory.getRootPath(toFileUrl(serverUrl)).length(),
            toFileUrl(serverUrl).endsWith("/") ? toFileUrl(serverUrl).length() - 1 : toFileUrl(serverUrl).length()));
    fileStore = FileSystemFactory.open(FileSystemFactory.getRootPath(toFileUrl(serverUrl)), readCost);

    // Only a code key starting with 'L' turns on decryption. For example, "Lxyz" gives the key
    // "xyz", while null, an empty key or any other first letter gives null and plain reading.
    key = (codekey != null && codekey.length() > 0 && codekey.charAt(0) == 'L') ? codekey.substring(1) : null;
  }

  public TileLoader(String serverUrl, String codekey) throws RouteException {
    this(serverUrl, codekey, 0);
  }

// -- getters and indicators

  private static String toFileUrl(String serverUrl) {
    String url = serverUrl.replace('\\', '/');
    if (!url.startsWith("file:///")) {
      url = "file:///" + url;
    }
    return url;
  }

  @Override
  public final boolean isRemote() {
    return false;
  }

  @Override
  public final String open() throws RouteException {
    try {
      datasetNames.setSize(0);
      Vector ds = datasetNames;
      Vector files = new Vector();
      fileStore.list(databasePath, "*", false, files, null);
      for (int i = 0; i < files.size(); i++) {
        // find root files of all datasets and get the dataset name
        String fn = files.elementAt(i).toString();
        // The entry's last character is dropped to make the dataset name. So an entry "roads/" is
        // checked at roads/1.rlib and adds "roads".
        String n = databasePath + '/' + fn + "1.rlib";
        if (fileStore.exists(n)) {
          ds.addElement(fn.substring(0, fn.length() - 1));
        }
      }

      // Open complete
      state = 0;
      errorMessage.setLength(0);
      // A missing or unreadable version file makes readVersion return "", so open still succeeds.
      return readVersion();
    } catch (IOException e) {
      state = 2;
      errorMessage.setLength(0);
      errorMessage.append(e.getMessage());
      // Any failure, checked or not, sets state 2 and passes on the message, so callers only see
      // RouteException.
      throw new RouteException("Failed to open " + getName() + ": " + errorMessage);
    } catch (Throwable e) {
      state = 2;
      errorMessage.setLength(0);
      errorMessage.append(e.getMessage());
      throw new RouteException("Failed to open " + getName() + ": " + errorMessage);
    }
  }

  private String readVersion() {
    try {
      String path = databasePath + "/version";
      if (fileStore.exists(path)) {
        return fileStore.readText(path);
      }
    } catch (IOException e) {
      log.errorWithCause("failed to read database version", e);
    }
    return "";
  }

// -- loading methods

  @Override
  public final void loadRoot(GeoDataset dataset) {
    try {
      String e = dataset.getName();
      // The root of a dataset is always file 1.rlib; the encrypted reader gets row 1 and column 0
      // for it.
      InputStream in = openStream(databasePath + '/' + e + "/1.rlib");
      try {
        dataset.open(key == null ?
            new PlainStreamReader(in) :
            new EncryptedStreamReader(in, e, 1, 0, key)
        );
      }
      finally {
        in.close();
      }
    } catch (Throwable e) {
      this.log.error("getRoot failed: " + e.getMessage());
      // Failures are recorded on the dataset instead of thrown, so one bad dataset does not stop
      // the caller.
      dataset.markFailed(e.getMessage());
    }
  }

  @Override
  public final void loadDynamicData(GeoDataset dataset, String[] fields, String[] values, Object ref, DataListener listener) throws RouteException {
    throw new RouteException("loadDynamicData not implemented for file based access");
  }

// -- Load methods
  @Override
  protected final void processJob(NodeKey job) throws IOException {
    try {
      switch (job.depthTag) {
        case 2:
          String datasetId = job.parent.getLoader().getName();
          String filename = job.row + ".rlib";

          // A job at depthTag 2 names its file by row, and col is the byte offset skipped within
          // it.
          String path = databasePath + '/' + datasetId + '/' + filename;

          try {
            InputStream in = openStream(path);
            try {
              in.skip(job.col);
              finishJob(job, key == null ?
                  new PlainStreamReader(in) :
                  new EncryptedStreamReader(in, datasetId, job.row, job.col, key)
              );
            }
            finally {
              in.close();
            }
          } catch (IOException e) {
            // A missing or unreadable file finishes the job with no reader, instead of marking it
            // failed.
            finishJob(job, null);
          } catch (Exception e) {
            log.errorWithCause("error when reading " + path, e);
            finishJob(job, null);
          }
          break;

        case 3:
          throw new RouteException("Unexpected job status: 3");
      }
    } catch (Throwable e) {
      // Any other error, including the depthTag 3 case, marks the job 5 and releases its stream.
      job.depthTag = 5;
      if (job.stream != null) {
        job.stream.close();
        job.stream = null;
      }
      log.errorWithCause("TileLoader", e);
    }
  }

  private InputStream openStream(String path) throws IOException {
    try {
      // Values equal their keys, so contains on values works as a path lookup.
      if (!knownFiles.contains(path)) {
        // a temporary file means the file is still being written
        if (fileStore.exists(path + ".tmp")) {
          throw new IOException("File not found: " + path);
        }

        // optimization, only check existence if we have not opened the file previously
        if (fileStore.exists(path)) {
          knownFiles.put(path, path);
        }
      }

      return fileStore.openInputStream(path);
    } catch (IOException e) {
      // Forgetting the path makes the next open check again for it and its ".tmp" file.
      knownFiles.remove(path);
      throw e;
    }
  }
}

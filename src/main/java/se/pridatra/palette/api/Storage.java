package se.pridatra.palette.api;

import java.util.Enumeration;

/**
 * The device's storage: numbered blobs in private storage, and files (records) under paths
 * of the external storage.
 */
public interface Storage {
  /** Stores data under id; null removes what is stored there. */
  public void putBlob(int id, byte[] data);

  /** The blob, or null. */
  public byte[] readBlob(int id);

  /** Creates the directory path. */
  public void deleteRecord(String path);

  /** Deletes the files of path that match filePattern; returns the bytes freed. */
  public long addEntry(String path, String filePattern, boolean includeLog);

  /** Deletes one file. */
  public void clearRecord(String path);

  public boolean exists(String path);

  public boolean updateRange(String path, long timeW, long timeV);

  /** Free bytes. */
  public long getSize();

  /** True when the storage can be used. */
  public boolean isEmpty();

  /** Bytes used under path. */
  public long getModified(String path);

  public byte[] readRecord(String filePath);

  public void writeRecord(String filePath, byte[] data);

  /** Number of files in dir. */
  public int getRecordLength(String dir);

  /** Names of the files in dirPath. */
  public Enumeration listRecords(String dirPath);

  /** The storage's base path. */
  public String getStoreName();
}

package se.pridatra.android.client.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Vector;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.Storage;

/**
 * Storage backed by app-private internal files for blobs and by the app's external files directory
 * for path-based records.
 */
public final class FileStorage implements Storage {

	private static final String[]	storageRoots	= new String[] { "sdcard/external_sd/",
			"sdcard/sd/",
			"sdcard",
			"sdcard/",
			"e:",
			"e:/",
			"e:/other/",
			"mmc",
			"mmc/"									};

	BroadcastReceiver			mediaReceiver;

	boolean									readable		= false;

	boolean									writable		= false;

	public Object								lock			= new Object();

	protected String							basePath		= null;

	private Context								context;

	public FileStorage(Context context) {
		this.context = context;
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AppConfig.DEBUG)
					Log.d("AndroidPersistence", "Storage: " + intent.getData());
				FileStorage.this.updateStorageState();
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);

		iFilter.addDataScheme("file");
		// The receiver stays registered until close() is called; an unregistered instance leaks
		// the receiver.
		this.context.registerReceiver(mediaReceiver, iFilter);
		updateStorageState();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public void close() {
		context.unregisterReceiver(mediaReceiver);
	}

	public void updateStorageState() {
		String state = Environment.getExternalStorageState();

		// External files directory is used only while the medium is mounted; basePath becomes null
		// otherwise, and path methods then build paths starting with "null".
		if (Environment.MEDIA_MOUNTED.equals(state) && context.getExternalFilesDir(null) != null) {
			// We can read and write the media
			readable = true;
			writable = true;
			basePath = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) && context.getExternalFilesDir(
				null) != null) {
			// We can only read the media
			readable = true;
			writable = false;
			basePath = context.getExternalFilesDir(null).getAbsolutePath() + "/";
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			readable = false;
			writable = false;
			basePath = null;
		}
	}

	@Override
	public void putBlob(int id, byte[] data) {
		if (AppConfig.DEBUG)
			Log.d("AndroidPersistence", "setSettings " + id);
		try {
			String fileName = "STORAGE_" + id;
			// A null blob removes the stored one.
			if (data == null) {
				context.deleteFile(fileName);
				return;
			}
			// Blobs go to internal private storage named STORAGE_<id>, independent of the external
			// medium state.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("AndroidPersistence", "Could not write file for storage", e);

		} catch (IOException e) {
			Log.e("AndroidPersistence", "IOException while writing settings with id: " + id, e);
		}

	}

	@Override
	public byte[] readBlob(int id) {
		try {
			String fileName = "STORAGE_" + id;
			FileInputStream fIn = context.openFileInput(fileName);

			DataInputStream dis = new DataInputStream(fIn);

			FileChannel fc = fIn.getChannel();
			// The array is sized from the channel size, so files over Integer.MAX_VALUE bytes
			// would wrap to a wrong size.
			byte[] data = new byte[(int) fc.size()];
			dis.readFully(data);
			dis.close();

			return data;
		} catch (FileNotFoundException e) {
			Log.e("AndroidPersistence", "File not found: STORAGE_" + id, e);
		} catch (IOException ioe) {
			Log.e("AndroidPersistence", "IOException while reading: STORAGE_" + id, ioe);

		}
		return null;
	}

	@Override
	public void deleteRecord(String path) {
		try {
			// Despite the name, this creates the directory and any missing parents.
			File dir = new File(normalizePath(basePath + path));
			dir.mkdirs();

		} catch (Exception e) {
			Log.e("AndroidPersistence", "createPath: Failed to free storage space ", e);
		}
	}

	@Override
	public long addEntry(String path, String filePattern, boolean includeLog) {

		long storageFreed = 0;
		long nrOfFilesDeleted = 0;
		try {

			File dir;
			Long[] remFiles;
			File oldDir = null;
			// Deletes files in the path that match filePattern as a regular expression and returns
			// the bytes freed.
			dir = new File(normalizePath(basePath + path));

			// For "*" the directory is renamed to an "old_" sibling and recreated empty first, so
			// new writes go to an empty directory while the old one is emptied.
			if ("*".equals(filePattern)) {
				oldDir = new File(normalizePath(basePath + "old_" + path));
				if (dir.renameTo(oldDir))
					dir.mkdir();
				else
					oldDir = null;
			}

			if (oldDir != null)
				remFiles = deleteMatchingFiles(oldDir, filePattern);
			else
				remFiles = deleteMatchingFiles(dir, filePattern);

			if (remFiles != null) {
				nrOfFilesDeleted = remFiles[0].longValue();
				storageFreed = remFiles[1].longValue();

			}
			if ("*".equals(filePattern) && oldDir != null && oldDir.exists()) {
				// delete() only succeeds on an empty directory, so any subdirectory in the renamed
				// one leaves it in place.
				oldDir.delete();
			}
		} catch (Exception e) {
			Log.e("AndroidPersistence", "deleteFiles: Failed to free storage space ", e);
		} finally {

		}
		if (includeLog) {
			// update count and storageFreed
			Core.getInstance().preferences.recentCount -= nrOfFilesDeleted;
			Core.getInstance().preferences.recentTime -= storageFreed;
		}

		return storageFreed;
	}

	@Override
	public void clearRecord(String path) {
		try {
			File file = new File(normalizePath(basePath + path));
			file.delete();
		} catch (Exception e) {
			Log.e("AndroidPersistence", "deleteFile: Failed to free storage space " + basePath + path, e);
		} finally {

		}
	}

	public void deleteDirectory(String path) {
		try {

			File directory = new File(normalizePath(path));
			if (directory.exists()) {
				File[] files = directory.listFiles();
				// Subdirectories are emptied first because File.delete() fails on a non-empty
				// directory.
				for (int directoryFileIndex = 0; directoryFileIndex < files.length; directoryFileIndex++) {
					if (files[directoryFileIndex].isDirectory()) {
						deleteDirectory(files[directoryFileIndex].getAbsolutePath());
					}
				}

				deleteMatchingFiles(directory, null);
				directory.delete();
			}

		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to delete directory ", e);
		} finally {

		}
	}

	private static Long[] deleteMatchingFiles(File directory, String filePattern) {
		Long[] freed;
		long storageFreed = 0;
		long nrOfFilesDeleted = 0;
		try {

			// "*" is turned into the regular expression ".*"; other patterns are used as regular
			// expressions as given.
			if (filePattern != null && filePattern.trim().equals("*"))
				filePattern = ".*";

			// Delete the matching files
			File[] files = directory.listFiles();
			for (int directoryFileIndex = 0; directoryFileIndex < files.length; directoryFileIndex++) {
				// A null pattern deletes everything; the size and count are added even if delete()
				// fails.
				if (null == filePattern) { // DELETE ALL
					long fileLength = files[directoryFileIndex].length();
					storageFreed += fileLength;
					files[directoryFileIndex].delete();
					nrOfFilesDeleted++;

				} else if ((files[directoryFileIndex].getName()).matches(filePattern)) {
					long fileLength = files[directoryFileIndex].length();
					storageFreed += fileLength;
					files[directoryFileIndex].delete();
					nrOfFilesDeleted++;

				}
			}
			if (AppConfig.DEBUG)
				Log.d("AndroidPersistence", "Freed storage when deleting files: " + storageFreed);
			// Element 0 is the file count and element 1 the byte total; null means listing failed.
			freed = new Long[] { nrOfFilesDeleted, storageFreed };
		} catch (Exception e) {
			Log.e("AndroidPersistence", "deleteFiles: Failed to free storage space ", e);
			freed = null;
		} finally {

		}

		return freed;
	}

	@Override
	public boolean exists(String path) {
		boolean result = false;
		try {
			result = (new File(normalizePath(basePath + path))).exists();
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to check size of directory ", e);
		} finally {

		}
		return result;
	}

	/*
	 * Returns false only when timeV is negative and the path holds files; true otherwise.
	 */
	@Override
	public boolean updateRange(String path, long timeW, long timeV) {

		boolean res = false;
		try {

			File dir = new File(normalizePath(basePath + path));
			File[] files = dir.listFiles();

			res = true;
			// File times and timeW are not used; an empty directory gives true, and a missing one
			// gives false through the caught exception.
			for (int index = 0; index < files.length; index++) {
				files[index].lastModified();
				if (0 > timeV) {
					res = false;
					break;
				}
			}

			if (AppConfig.DEBUG)
				Log.d("AndroidPersistence", "Freed storage: " + 0);

		} catch (Exception e) {
			Log.e("AndroidPersistence", "freeStorage: Failed to free storage space ", e);
		} finally {

		}
		return res;
	}

	@Override
	public long getSize() {
		long res = 0;
		try {
			StatFs fileSystemStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double blocksFree = fileSystemStats.getAvailableBlocks();
			// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
			// give 4096000.
			res = (long) (blocksFree * fileSystemStats.getBlockSize());

		} catch (Exception e) {

			Log.e("AndroidPersistence", "getAvailableSize", e);

		}
		return res;
	}

	@Override
	public boolean isEmpty() {
		// Returns true when storage is available, the reverse of what the name suggests.
		return basePath != null;
	}

	public boolean isWritable() {
		return writable;
	}

	@Override
	public long getModified(String path) {
		long totalSize = 0;
		try {
			File dir = new File(normalizePath(basePath + path));
			File[] dirContents = dir.listFiles();
			for (int directoryFileIndex = 0; directoryFileIndex < dirContents.length; directoryFileIndex++) {
				if (dirContents[directoryFileIndex].isDirectory()) {
					// The path relative to basePath is passed on, since the recursive call
					// prefixes basePath again.
					totalSize += this.getModified(path + "/" + dirContents[directoryFileIndex].getName());
				} else {
					totalSize += dirContents[directoryFileIndex].length();
				}
			}
			if (AppConfig.DEBUG)
				Log.d("AndroidPersistence", "Directory size for " + dir.getName() + " " + 0);
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to check size of directory ", e);
			totalSize = 0;
		} finally {

		}
		return totalSize;
	}

	@Override
	public byte[] readRecord(String filePath) {

		byte[] data = null;
		DataInputStream dis = null;

		try {
			File file = new File(normalizePath(basePath + filePath));
			touchFile(file, 0);
			// Files over Integer.MAX_VALUE bytes would give a wrong array length.
			int length = (int) file.length();
			dis = new DataInputStream(new FileInputStream(file));
			data = new byte[length];
			dis.readFully(data);
		} catch (java.io.IOException e) {
			Log.e("AndroidPersistence", "Failed to read file", e);
			data = null;
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				Log.e("AndroidPersistence", "readFile failed to close resources ", e);
			}

		}
		return data;
	}

	@Override
	public void writeRecord(String filePath, byte[] data) {

		OutputStream oos = null;

		try {
			File file = new File(normalizePath(basePath + filePath));
			if (!file.exists()) {
				// The explicit create is followed by FileOutputStream, which truncates or creates
				// the file anyway.
				file.createNewFile();
			}
			oos = new FileOutputStream(file);

			oos.write(data, 0, data.length);
			oos.flush();
			touchFile(file, 1);
			if (AppConfig.DEBUG)
				Log.d("AndroidPersistence", "Succesful write: " + file.getName());
		} catch (java.io.IOException e) {
			Log.e("AndroidPersistence", "Failed to write file " + basePath + filePath, e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					Log.e("AndroidPersistence", "writeFile failed to close resources ", e);
				}
			}
		}
	}

	// Only mode 0 (used when reading) refreshes the modification time
	private static void touchFile(final File file, final int mode) {
		if (mode == 0) {
			long time = System.currentTimeMillis();
			try {

				file.setLastModified(time);
			} catch (Exception ex) {
				Log.e("AndroidPersistence", "Failed to set last modified ", ex);
			}
		}
	}

	private static String normalizePath(String path) {
		// The path is returned unchanged in every case.
		if (path.startsWith("/")) {
		}
		return path;
	}

	@Override
	public int getRecordLength(String dir) {
		int nrOfFiles = 0;
		try {
			dir = normalizePath(basePath + dir);
			File directory = new File(dir);
			File[] files = directory.listFiles();
			// A missing directory yields null from listFiles, which is caught and gives 0.
			nrOfFiles = files.length;
		} catch (Exception e) {
			Log.e("AndroidPersistence", "getDirectoryFileCount: Failed to get file count ", e);
		}
		return nrOfFiles;

	}

	@Override
	public Enumeration listRecords(String dirPath) {
		Vector fileList = new Vector();
		try {
			File directory = new File(normalizePath(this.basePath + dirPath));
			File[] files = directory.listFiles();
			for (File file : files) {
				fileList.add(file.getName());
			}
		} catch (Exception e) {
			Log.e("AndroidPersistence", "getDirectoryListing: Failed to list files ", e);
		} finally {
		}
		return fileList.elements();
	}

	public static boolean renamePath(String origPath, String newName) {
		boolean result = false;
		try {
			File origDir = new File(origPath);
			if (origDir.exists()) {
				// The new name is placed in the same parent directory, so this renames in place
				// and never moves.
				File newDir = new File(origDir.getParent(), newName);
				if (origDir.renameTo(newDir))
					result = true;
				else
					Log.d("AndroidPersistence", "Failed to rename path: " + origPath);
			} else
				Log.d("AndroidPersistence", "Failed to rename path. Path does not exist: " + origPath);
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to rename directory: " + origPath, e);
		}
		return result;
	}

	@Override
	public String getStoreName() {
		return basePath;
	}

}

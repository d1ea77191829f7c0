package se.pridatra.android.client.util.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;

public final class MediaUtils {

	/**
	 * @param ctx Context
	 * @param path Path/name of resource
	 * @return File descriptor for a file in assets, or null if it could not be opened
	 */
	public static AssetFileDescriptor openAssetFd(Context ctx, String path) {

		AssetFileDescriptor fd = null;
		try {
			// Strip the leading slash
			if(path.startsWith("/")) {
				// AssetManager paths are relative to the assets root, so a leading slash has to
				// go. Any IOException yields null, and callers must check for it.
				String trimmedFileName	= path.substring(1);
				fd	= ctx.getAssets().openFd(trimmedFileName);
			} else
			{
				fd	= ctx.getAssets().openFd(path);
			}
		} catch (IOException e) {
			Log.e("MediaUtils", "getResourceAsFileDescriptor", e);
		}
		return fd;

	}
}

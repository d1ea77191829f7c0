/*
 * Brings the owner's map node group in line with a list of tiles on a separate thread. Nodes whose
 * tile is still listed and which are not empty are kept; the others are removed with their
 * street-name labels, and each listed tile without a kept node is built into a new VectorMap at
 * the camera position. Building runs outside GuidanceGLEngine.mapLock, while clearing, removal and
 * adding run under it. The owner's buildingMaps flag stays true for the run, and mapsDirty is
 * raised when tiles were given but no node resulted.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.opengl.objects.VectorMap;
import se.pridatra.map.cache.element.TileContent;

final class VectorMapBuilder extends Thread {
	final GuidanceGLEngine owner;
	TileContent[] maps;
	private boolean invalidate;
	private long startTime;

	/**
	 * run changes the maps array in place, setting entries for kept tiles to null.
	 */
	public VectorMapBuilder(GuidanceGLEngine instance, TileContent[] maps, boolean invalidate) {
		super();
		owner = instance;
		this.maps = maps;
		this.invalidate = invalidate;
	}

	/**
	 * Used only to give counts in log messages.
	 */
	private static int countNonNull(Object[] nullableArray) {
		int c = 0;
		for (Object v : nullableArray) {
			if (v != null)
				c++;
		}
		return c;
	}

	/**
	 * Returns the first index whose non-null entry equals nm, or -1.
	 */
	private static int indexOf(TileContent[] maps, TileContent nm) {
		for (int i = 0, n = maps.length; i < n; i++) {
			if (maps[i] != null && maps[i].equals(nm)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public final void run() {
		try {

			owner.buildingMaps = true;
			startTime = System.currentTimeMillis();
			if (AppConfig.logEnabled) {
				Log.d("GuidanceGLEngine", "createMaps() invalidate? " + invalidate + " size "
				            + owner.mapNodeGroup.getChildCount());
			}

			synchronized (GuidanceGLEngine.mapLock) {
				if (invalidate) {
					owner.mapNodeGroup.clearChildren();
					owner.streetNameGroup.clearChildren();
				}
			}

			final int mapNodeSize = owner.mapNodeGroup.getChildCount();

			final boolean hasMaps = maps.length > 0;

			// Sized for the case where every current node is removed.
			final int[] vectorMapsToDelete = new int[mapNodeSize];

			if (AppConfig.logEnabled) {
				Log.d("GuidanceGLEngine", "createMaps() hasMaps? " + hasMaps + " mapNodeSize " + mapNodeSize
				            + " maps " + countNonNull(maps));
			}

			int vectorMapsToDeleteCount = 0;
			int idx;

			// which maps are to be removed?
			for (int i = 0; i < mapNodeSize; i++) {
				VectorMap vMap = (VectorMap) owner.mapNodeGroup.getChildAt(i);

				idx = indexOf(maps, vMap.getMap());

				// Nulling the entry marks the tile as covered so the build loop skips it, while an
				// empty node is removed and rebuilt. Example: tiles [A, C] with nodes for A
				// (non-empty) and B gives maps [null, C], removes B and builds only C.
				if (idx >= 0 && !vMap.isEmpty()) {
					// Flag that we already have a vector object to render in this space
					maps[idx] = null;
				} else {
					vectorMapsToDelete[vectorMapsToDeleteCount++] = i;
				}
			}

			final int newMapCount = maps.length;

			// which maps fill the empty spaces?
			final VectorMap[] vectorMaps = new VectorMap[newMapCount];

			if (AppConfig.logEnabled) {
				if (vectorMapsToDeleteCount > 0)
					Log.i("GuidanceGLEngine",
					            "createMaps() DELETING vectorMapsToDelete " + vectorMapsToDeleteCount + " maps "
					                        + countNonNull(maps));
				else
					Log.d("GuidanceGLEngine",
					            "createMaps() vectorMapsToDelete " + vectorMapsToDeleteCount + " maps "
					                        + countNonNull(maps));
			}

			int builtMaps = 0;

			// Building runs outside mapLock, so other holders of the lock are not blocked while
			// tiles are built.
			for (int i = 0; i < newMapCount; i++) {

				TileContent map = maps[i];

				if (map == null) {
					// Map still exists!
					vectorMaps[i] = null; // NO REBUILD
				} else {
					builtMaps++;
					VectorMap sMap = new VectorMap(map);
					sMap.build(owner.camera.getPosition());
					vectorMaps[i] = sMap;
				}
			}

			if (AppConfig.logEnabled) {
				if (builtMaps > 0)
					Log.i("GuidanceGLEngine", "createMaps() BUILT! builtMaps: " + builtMaps);
				else
					Log.d("GuidanceGLEngine", "createMaps() builtMaps: " + builtMaps);
			}

			synchronized (GuidanceGLEngine.mapLock) {
				// remove obsolete maps

				for (int i = vectorMapsToDeleteCount - 1; i >= 0; i--) {
					idx = vectorMapsToDelete[i];
					VectorMap map = (VectorMap) owner.mapNodeGroup.removeChildAt(idx);
					owner.streetNameGroup.removeChild(map.getLabels());
				}

				if (AppConfig.logEnabled)
					Log.d("GuidanceGLEngine", "createMaps() newGeoms " + countNonNull(vectorMaps));

				for (VectorMap map : vectorMaps) {
					if (map != null) {
						owner.mapNodeGroup.addChild(map);
						owner.streetNameGroup.addChild(map.getLabels());
					}
				}
			}

			if (AppConfig.logEnabled)
				Log.d("GuidanceGLEngine", "createMaps() after mapNode.size() " + owner.mapNodeGroup.getChildCount()
				            + " hasMaps " + hasMaps);

			// Tiles were given but no node exists afterwards, so mapsDirty is set.
			if ((owner.mapNodeGroup.getChildCount() == 0) && hasMaps) {
				if (AppConfig.logEnabled)
					Log.i("GuidanceGLEngine", "No maps generated! maps: " + maps.length);
				owner.mapsDirty.set(true);
			} else {
				if (AppConfig.logEnabled)
					Log.d("GuidanceGLEngine", "Generation done");
			}

			owner.buildingMaps = false;

			if (AppConfig.logEnabled)
				Log.d("GuidanceGLEngine", "Maps generated in " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (Exception e) {
			Log.e("GuidanceGLEngine", "Build vector map thread caught this exception: " + e.getMessage()
			            + " and finished properly", e);
			owner.buildingMaps = false;	
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		// Also clears buildingMaps when the thread object is finalized.
		owner.buildingMaps = false;
		super.finalize();
	}
}

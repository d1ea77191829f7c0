package se.pridatra.android.client.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;

import se.pridatra.android.client.opengl.config.ObjectVisitor;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.android.client.opengl.objects.TrafficLineContainer;
import se.pridatra.android.client.util.RecyclableBitmap;

/**
 * The engine's textures. Geometries ask for their bitmap to be uploaded while they are drawn;
 * uploads and deletions wait in queues and run on the GL thread in deletePendingTextures, which
 * the engine calls before and after each frame. It sits in the scene as a spatial that draws
 * nothing, so a node can hand it on; stop ends its work until the engine starts again.
 */
public final class TextureManager extends Spatial {

	/** Geometries, meshes or traffic lines waiting for their texture. */
	private final ArrayList<Object> pendingLoads = new ArrayList<Object>();

	/** GL texture names to delete. */
	private final ArrayList<Integer> pendingDeletes = new ArrayList<Integer>();

	/** GL texture names uploaded and not yet deleted. */
	private final ArrayList<Integer> loaded = new ArrayList<Integer>();

	private boolean stopped = false;

	public TextureManager() {
		super();
		this.name = "TextureManager";
	}

	@Override
	public void draw(ObjectVisitor rc) {
	}

	public final void scheduleTextureLoad(GLGeometry geometry) {
		schedule(geometry);
	}

	public final void scheduleTextureLoad(DrawableMesh mesh) {
		schedule(mesh);
	}

	public final void scheduleTextureLoad(TrafficLineContainer traffic) {
		schedule(traffic);
	}

	private void schedule(Object target) {
		synchronized (pendingLoads) {
			stopped = false;
			if (!pendingLoads.contains(target))
				pendingLoads.add(target);
		}
	}

	/** Queues the deletion of the geometry's texture, if it has one. */
	public final void remove(GLGeometry geometry) {
		synchronized (pendingLoads) {
			pendingLoads.remove(geometry);
			if (geometry.isTextured() && geometry.getTextureId() > 0)
				queueDelete(geometry.getTextureId());
		}
	}

	/** Queues the deletion of every texture uploaded so far. */
	public final void unloadAll() {
		synchronized (pendingLoads) {
			pendingLoads.clear();
			for (Integer id : new ArrayList<Integer>(loaded))
				queueDelete(id);
		}
	}

	/** Drops the waiting uploads; later schedules start the manager again. */
	public final void stop() {
		synchronized (pendingLoads) {
			pendingLoads.clear();
			stopped = true;
		}
	}

	private void queueDelete(int id) {
		loaded.remove(Integer.valueOf(id));
		if (!pendingDeletes.contains(id))
			pendingDeletes.add(id);
	}

	/**
	 * Runs on the GL thread: deletes the queued textures and uploads the waiting bitmaps, giving
	 * each owner its new texture name.
	 */
	public final void deletePendingTextures() {
		Object[] loads;
		int[] deletes;
		synchronized (pendingLoads) {
			deletes = new int[pendingDeletes.size()];
			for (int i = 0; i < deletes.length; i++)
				deletes[i] = pendingDeletes.get(i);
			pendingDeletes.clear();
			loads = stopped ? new Object[0] : pendingLoads.toArray();
			pendingLoads.clear();
		}
		if (deletes.length > 0)
			GLES20.glDeleteTextures(deletes.length, deletes, 0);

		for (Object target : loads) {
			if (target instanceof GLGeometry) {
				GLGeometry geometry = (GLGeometry) target;
				int id = upload(geometry.getTexture());
				if (id > 0)
					geometry.setTextureId(id);
			} else if (target instanceof DrawableMesh) {
				DrawableMesh mesh = (DrawableMesh) target;
				int id = upload(mesh.getSource());
				if (id > 0)
					mesh.setTextureId(id);
			} else if (target instanceof TrafficLineContainer) {
				TrafficLineContainer traffic = (TrafficLineContainer) target;
				int id = upload(traffic.getTexture());
				if (id > 0)
					traffic.select(id);
			}
		}
	}

	private int upload(RecyclableBitmap source) {
		if (source == null)
			return -1;
		Bitmap bitmap = source.getBitmap();
		if (bitmap == null || bitmap.isRecycled())
			return -1;
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		synchronized (pendingLoads) {
			loaded.add(ids[0]);
		}
		return ids[0];
	}

	/** The manager's state for the memory log. */
	public final String describe() {
		synchronized (pendingLoads) {
			return "textures loaded " + loaded.size() + " waiting " + pendingLoads.size() + " to delete "
					+ pendingDeletes.size();
		}
	}
}

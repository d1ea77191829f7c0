package se.pridatra.android.client.opengl.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.TextureManager;
import se.pridatra.android.client.opengl.config.ObjectVisitor;

/**
 * Children are kept in a synchronized list, and compound operations also hold lock, which map
 * nodes share with the engine.
 */
public class Node extends Spatial {

	/** Children List. */
	protected List<Spatial> children = Collections
			.synchronizedList(new ArrayList<Spatial>());
	private int priority;
	public Object lock;

	@Override
	public int compareTo(Object obj) {
		return this.compareOrder((Spatial) obj);
	}

	private Node(String name, int priority) {
		this.priority = priority;
		this.name = name;
		// Map and street-name nodes share the engine's map lock so their children are guarded by
		// the same monitor as other users of that lock; every other node locks on itself.
		if (name.equals("Map Node") || name.equals("StreetNames"))
			lock = GuidanceGLEngine.mapLock;
		else
			lock = this;

	}

	public Node(GroupType group) {
		this(group.name(), group.priority);
	}

	public Node(String name) {
		this(name, 0);
	}

	@Override
	public final void update(float tpf) {
		// Refreshes this node's transform first, so children see the up-to-date parent world
		// transform.
		super.update(tpf);
		synchronized (lock) {
			// Size is read once under the lock; list changes made while holding the same lock are
			// the only safe ones during the loop.
			int size = children.size();
			for (int i = 0; i < size; i++) {
				Spatial child = children.get(i);
				if (child != null)
					child.update(tpf);
			}
		}
	}

	public final List<Spatial> getChildren() {
		return children;
	}

	/**
	 * Adds a new Spatial as a child of this node. This node becomes the child's
	 * parent. The children are then sorted by priority.
	 * 
	 * @param child
	 *            The child to attach to this node.
	 */
	public final void addSorted(Node child) {
		this.addChild((Spatial) child);
		synchronized (lock) {
			// Reverse order together with compareOrder puts higher-priority nodes first, and
			// non-Node children ahead of all nodes.
			Collections.sort(children, Collections.reverseOrder());
		}
	}

	/**
	 * Adds a new Spatial as a child of this node. This node becomes the child's
	 * parent.
	 * 
	 * @param child
	 *            The child to attach to this node.
	 */
	public final void addChild(Spatial child) {
		synchronized (lock) {
			this.insertChild(children.size(), child);
		}
	}

	/**
	 * Adds a new Spatial as a child of this node. This node becomes the child's
	 * parent. inserts the geometry at the desired index, move all other
	 * geometries.
	 * 
	 * @param index
	 *            New position for child.
	 * @param child
	 *            The child to attach to this node.
	 */
	public final void insertChild(int index, Spatial child) {
		// Detaches from any old parent first, which also releases the child if the old parent held
		// it.
		if (child.getParent() != null)
			child.getParent().removeChild(child);

		child.setParent(this);

		synchronized (lock) {
			// Indices past the end are clamped to an append; negative indices are not clamped.
			children.add(index > children.size() ? children.size() : index,
					child);
		}
	}

	/**
	 * Detaches a child from this node. The child's parent is cleared in any
	 * case; it is released only if it was a child of this node.
	 * 
	 * @param child
	 *            The child to remove.
	 */
	public final Spatial removeChild(Spatial child) {
		// The parent is cleared even when the child is not in this list.
		child.setParent(null);
		synchronized (lock) {
			if (children.remove(child))
				child.release();
		}
		return child;
	}

	/**
	 * Detaches a child at a given index from this node.
	 * 
	 * @param index
	 *            The index of the child to be removed.
	 */
	public final Spatial removeChildAt(int index) {
		synchronized (lock) {
			Spatial sp = children.remove(index);
			if (sp != null) {
				sp.release();
				sp.setParent(null);
			}

			return sp;
		}
	}

	/**
	 * Returns the first child with the given name.
	 * 
	 * @return Spatial that has the name that is requested.
	 */
	public final Spatial getChildByName(String name) {
		synchronized (lock) {
			for (Spatial child : children) {
				if (child.name.equals(name))
					return child;
			}
		}

		return null;
	}

	/**
	 * Returns whether the given spatial is a direct child of this node.
	 */
	public final boolean containsChild(Spatial find) {
		synchronized (lock) {
			for (Spatial child : children) {
				if (child == find)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the child at the given index.
	 * 
	 * @param index
	 *            The index of the desired child.
	 * @return The child at the specified index.
	 */
	public final Spatial getChildAt(int index) {
		// Does not take lock; callers iterating must hold it themselves.
		return children.get(index);
	}

	/**
	 * Returns the number of children this node maintains.
	 * 
	 * @return The number of children this node maintains.
	 */
	public final int getChildCount() {
		synchronized (lock) {
			return children.size();
		}
	}

	@Override
	public final void draw(ObjectVisitor rc) {
		if (!visible)
			return;

		synchronized (lock) {
			int size = children.size();
			// Debug timing is logged only for direct children of the map node, before and after
			// their children are drawn.
			if (rc.getEngine().debugLogging && parent != null
					&& "Map Node".equals(parent.name))
				rc.getEngine().debugLog
						.append("b.")
						.append(this.name)
						.append(" ")
						.append(System.currentTimeMillis() - rc.getEngine().updateStartTime)
						.append(" num ").append(size).append("; ");
			for (int i = 0; i < size; i++) {

				Spatial child = children.get(i);
				if (child != null)
					child.draw(rc);
			}
			if (rc.getEngine().debugLogging && parent != null
					&& "Map Node".equals(parent.name))
				rc.getEngine().debugLog
						.append("a.")
						.append(this.name)
						.append(" ")
						.append(System.currentTimeMillis() - rc.getEngine().updateStartTime)
						.append("; ");
		}

	}

	public final void clearChildren() {
		synchronized (lock) {
			int size = (children.size());

			for (int i = 0; i < size; i++) {
				Spatial child = children.get(i);
				if (child != null) {
					child.release();
					child.setParent(null);
				}
			}
			children.clear();
		}
	}

	public final void clearChildrenWithState(TextureManager m) {
		synchronized (lock) {
			int size = (children.size());

			for (int i = 0; i < size; i++) {
				Spatial child = children.get(i);
				if (child != null) {
					// Children get applyTransform instead of release, so their resources are
					// handed to the texture manager rather than freed.
					child.applyTransform(m);
					child.setParent(null);
				}
			}
			children.clear();
		}
	}

	public final void removeChildrenNamed(String name) {
		synchronized (lock) {
			// Walks backwards so removals do not shift the indices still to be visited; matching
			// ignores case.
			for (int i = children.size() - 1; i >= 0; i--) {
				Spatial child = children.get(i);
				if (child != null && child.name.equalsIgnoreCase(name)) {
					children.remove(child);
					child.release();
					child.setParent(null);
				}
			}
		}
	}

	@Override
	public final void release() {
		synchronized (lock) {
			for (Spatial s : children) {
				if (s != null)
					s.release();
			}
		}
	}

	/**
	 * @return priority difference to another node, -1 for any other spatial.
	 */
	@Override
	public final int compareOrder(Spatial spatial) {
		// Positive when the other node has higher priority; e.g. this 2, other 5 gives 3.
		return (spatial instanceof Node) ? ((Node) spatial).priority
				- this.priority : -1;

	}

	@Override
	public String toString() {
		return "nof: " + getChildCount();
	}
}

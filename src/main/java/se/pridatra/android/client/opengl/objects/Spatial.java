/*
 * Scene-graph element that keeps a local and a world transform (rotation, translation, scale)
 * together with a parent Node. The setters change local values and set dirty. update recomputes
 * the world transform only while the spatial is visible and dirty, composing it with the parent's
 * world transform and then recursing into every child of a Node under that node's lock. Sorting
 * goes from compareTo to compareOrder, which subclasses override. draw is abstract, while release
 * and applyTransform are empty hooks.
 */
package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.TextureManager;
import se.pridatra.android.client.opengl.config.ObjectVisitor;
import se.pridatra.android.client.opengl.render.Vector3;
import se.pridatra.android.client.opengl.render.Rotation;

public abstract class Spatial implements Comparable {

	/** Transformation matrices. */
	protected Rotation localMatrix;
	protected Vector3 localTranslation;
	protected Vector3 localScale = new Vector3(1, 1, 1);

	protected Rotation worldMatrix;
	protected Vector3 worldTranslation;
	protected Vector3 worldScale = new Vector3(1, 1, 1);

	/** Parent node. */
	protected Node parent;

	/** Transform locks. */
	public boolean lockTranslation, lockRotation, lockScale;

	/** Offset for ray casting and other. */
	protected Vector3 offset = new Vector3();
	/**
	 * Set by each local transform setter and cleared by updateWorldTransform; while it is false,
	 * update does nothing.
	 */
	public boolean dirty;
	/** Spatial name. */
	public String name;

	/** State. */
	protected boolean visible = true, pickable = false;

	public int compareTo(Object obj)
	{
		return this.compareOrder((Spatial) obj);
	}

	/**
	 * The public constructor passes the name Spatial, and subclasses such as Node assign their own
	 * name afterwards.
	 */
	private Spatial(String name)
	{
		this.name = name;
		localMatrix = new Rotation();
		localTranslation = new Vector3();
		localScale = new Vector3(1, 1, 1);

		worldMatrix = new Rotation();
		worldTranslation = new Vector3();
		worldScale = new Vector3(1, 1, 1);
	}

	public Spatial()
	{
		this("Spatial");
	}

	public abstract void draw(ObjectVisitor rc);

	public void update(float tpf)
	{
		// A hidden spatial keeps its dirty flag and its stale world transform until it becomes
		// visible again.
		if(visible && dirty)
		{
			this.updateWorldTransform();
		}
	}

	/**
	 * The recursion calls this method directly on children, so they are recomputed and their dirty
	 * flags cleared even when they were not dirty themselves.
	 */
	private void updateWorldTransform()
	{
		if(parent != null)
		{
			if(!lockScale)
			{
				// World scale is the parent's world scale times the local scale, component by
				// component; e.g. parent (2,2,1) and local (0.5,1,3) give (1,2,3), while lockScale
				// uses the local scale alone.
				worldScale.copyFrom(parent.worldScale).multLocal(localScale);
			}
			else
			{
				worldScale.copyFrom(localScale);
			}

			if(!lockRotation)
			{
				// With lockRotation set, the world matrix is left as it was.
				parent.worldMatrix.multiply(localMatrix, worldMatrix);
			}

			if(!lockTranslation)
			{
				Vector3 store = worldTranslation;
				if(store == null)
				{
					store = new Vector3();
				}
				// Local translation is scaled by the parent's world scale, rotated by the parent's
				// world matrix, then offset by the parent's world translation; with
				// lockTranslation set, the world translation is left as it was.
				parent.worldMatrix.transform(store.copyFrom(localTranslation)
										.multLocal(parent.worldScale), store).addLocal(parent.worldTranslation);
			}
		}
		else
		{
			// A root copies its local transform into its world transform.
			worldTranslation.copyFrom(localTranslation);
			worldScale.copyFrom(localScale);
			worldMatrix.copyFrom(localMatrix);
		}

		dirty = false;

		if(this instanceof Node)
		{
			Node n = (Node) this;

			// Holding the node's lock stops other Node methods, which synchronize on the same
			// lock, from adding or removing children during the recursion.
			synchronized(n.lock)
			{
				int size = n.getChildren().size();

				for(int i = 0; i < size; i++)
				{
					n.getChildAt(i).updateWorldTransform();
				}
			}
		}
	}

	public void applyTransform(TextureManager tm)
	{
	}

	/**
	 * @return the name
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * @return the localTranslation
	 */
	public final Vector3 getLocalTranslation()
	{
		return localTranslation;
	}

	/**
	 * Sets the local translation.
	 */
	public final void setLocalTranslation(float x, float y, float z)
	{
		localTranslation.set(x, y, z);
		dirty = true;
	}

	public final void setLocalTranslation(Vector3 v)
	{
		// Only the components are copied, so later changes to v do not move this spatial.
		this.setLocalTranslation(v.x, v.y, v.z);
	}

	/**
	 * @return the localMatrix
	 */
	public final Rotation getLocalMatrix()
	{
		return this.localMatrix;
	}

	/**
	 * Sets the local rotation.
	 */
	public final void setLocalRotation(Rotation r)
	{
		this.localMatrix.copyFrom(r);
		dirty = true;
	}

	/**
	 * @return the localScale
	 */
	public final Vector3 getLocalScale()
	{
		return localScale;
	}

	/**
	 * @param localScale
	 *            the localScale to set
	 */
	public final void setLocalScale(Vector3 localScale)
	{
		this.setLocalScaleValues(localScale.x, localScale.y, localScale.z);
	}

	private void setLocalScaleValues(float x, float y, float z)
	{
		localScale.set(x, y, z);
		dirty = true;
	}

	public final void setUniformScale(float uniformScale)
	{
		this.setLocalScaleValues(uniformScale, uniformScale, uniformScale);
	}

	/**
	 * @return the worldTranslation
	 */
	public final Vector3 getWorldTranslation()
	{
		return worldTranslation;
	}

	/**
	 * @return the worldMatrix
	 */
	public final Rotation getWorldMatrix()
	{
		return worldMatrix;
	}

	/**
	 * @return the worldScale
	 */
	public final Vector3 getWorldScale()
	{
		return worldScale;
	}

	/**
	 * @return the parent
	 */
	public final Node getParent()
	{
		return parent;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	public final void setParent(Node parent)
	{
		this.parent = parent;
	}

	public void release()
	{

	}

	/**
	 * Clears the pickable flag; the argument is ignored.
	 */
	public final void setPickable(boolean pickable)
	{
		this.pickable = false;

	}

	/**
	 * @return the visible
	 */
	public final boolean isVisible()
	{
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * @return compare order: 1 if the other spatial is a node, else 0.
	 */
	public int compareOrder(Spatial spatial)
	{
		// Node overrides this with a priority difference; here any node compares as 1 and anything
		// else as 0.
		return (spatial instanceof Node) ? 1 : 0;
	}

}

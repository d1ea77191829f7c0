package se.pridatra.android.client.opengl.objects;

import se.pridatra.android.client.opengl.RoutePair;

/**
 * A map object that a tap can pick: the tap is the ray from the pair's first point (near plane)
 * to its second (far plane), both in world space.
 */
public interface ObjectVisitor {

	boolean isInView(RoutePair ray);
}

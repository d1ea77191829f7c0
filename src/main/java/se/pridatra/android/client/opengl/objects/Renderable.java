package se.pridatra.android.client.opengl.objects;

/**
 * A map object that the renderer draws itself (markers, traffic lines); the engine walks the
 * children of its overlay nodes as Renderables.
 */
public interface Renderable {
}

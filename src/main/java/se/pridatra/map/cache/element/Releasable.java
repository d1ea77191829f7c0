package se.pridatra.map.cache.element;

/**
 * An element that holds data it can let go of.
 */
public interface Releasable
{
  public void release();
}

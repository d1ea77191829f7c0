/*
 * Subclass of TileContent that adds nothing and inherits all its behaviour.
 */
package se.pridatra.map.cache.element;

public final class ElementTile extends TileContent
{
}

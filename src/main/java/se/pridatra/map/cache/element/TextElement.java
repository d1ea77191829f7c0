/*
 * Map label at a geographic point with a size byte and text; identity combines the position from
 * GeoPoint with the text.
 */
package se.pridatra.map.cache.element;

import se.pridatra.model.GeoPoint;

public final class TextElement extends GeoPoint
{
  public boolean highlighted = false;
  public byte size;
  public String text;

  public TextElement(float lon, float lat, byte size, String text)
  {
    super(lon, lat);
    this.size = size;
    this.text = text;
  }

  public TextElement(int longitude, int latitude, byte size, String text)
  {
    super(longitude, latitude);
    this.size = size;
    this.text = text;
  }

  /**
   * Size and highlighted are ignored, so two labels at the same point with equal text are equal
   * whatever their size.
   */
  @Override
  public final boolean equals(Object o)
  {
    if (o instanceof TextElement)
    {
      TextElement other = (TextElement) o;
      return super.equals(o) && text.equals(other.text);
    }
    else
      return false;
  }

  @Override
  public final int hashCode()
  {
    // Kept consistent with equals by adding the GeoPoint hash and the text hash.
    return super.hashCode() + text.hashCode();
  }
}

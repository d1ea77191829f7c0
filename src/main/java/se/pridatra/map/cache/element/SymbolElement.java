/*
 * Point or line symbol decoded from a tile, carrying its coordinates and a type byte that
 * getIconCode maps to an icon.
 */
package se.pridatra.map.cache.element;

public final class SymbolElement implements Releasable
{
  public float[] coords;
  public final byte symbolType;

  public SymbolElement(float[] coords, byte type)
  {
    this.coords = coords;
    symbolType = type;
  }

  @Override
  public final void release()
  {
    coords = null;
  }

  public final int getIconCode()
  {
    // Only types 3, 5, 7 and 10 have icons; every other type yields 0.
    switch (symbolType)
    {
      case 3:
        return 217;
      case 5:
        return 216;
      case 7:
        return 218;
      case 10:
        return 214;
    }
    return 0;
  }
}

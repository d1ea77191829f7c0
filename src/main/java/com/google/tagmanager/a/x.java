package com.google.tagmanager.a;

public final class x<ContainingType extends ai, Type> {

  ai a;
  w b;

  /*
   * Enums are converted to their Integer numbers, everything else is returned as given.
   */
  final Object a(Object value) {
    // Enum values are turned into their aa numbers; other values are returned as given.
    if (b.b() == bc.ENUM) {
      return Integer.valueOf(((aa)value).a());
    }
    return value;
  }
}

/*
 * A Place holding only a description and name, whose getTags builds a new list each call with
 * noShare and noSave, so sharing and saving are refused.
 */
package se.pridatra.model;

import java.util.Vector;

public final class SimplePlace extends Place {
  public SimplePlace(String contents, String title) {
    description = contents;
    name = title;
  }
  
  @Override
  public final Vector getTags() {
    final Vector tags = new Vector();
    tags.addElement("info");
    tags.addElement("noShare");
    tags.addElement("noSave");
    tags.addElement("noTopIcon");
    return tags;
  }
}

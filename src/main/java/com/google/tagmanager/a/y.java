/*
 * Self-typed serializable base class whose subclasses must return their own type from c.
 */
package com.google.tagmanager.a;

import java.io.Serializable;

public abstract class y<MessageType extends y<MessageType>>
    extends c implements Serializable {

  protected g b = g.a;

  public abstract MessageType c();
}

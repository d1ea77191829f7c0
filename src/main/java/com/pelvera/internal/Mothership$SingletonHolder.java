package com.pelvera.internal;

/**
 * The instance is created the first time getInstance is called.
 */
class Mothership$SingletonHolder
{
    static Mothership INSTANCE = new Mothership();

    private Mothership$SingletonHolder() {}
}

package com.pelvera.internal;

/**
 * The instance is created, and the file loaded, on the first getInstance call.
 */
class RadiusCache$SingletonHolder {
    static RadiusCache INSTANCE = new RadiusCache();

    private RadiusCache$SingletonHolder() {}
}

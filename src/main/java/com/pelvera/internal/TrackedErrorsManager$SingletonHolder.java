package com.pelvera.internal;

/**
 * The instance is created on the first getInstance call.
 */
class TrackedErrorsManager$SingletonHolder {
    static TrackedErrorsManager INSTANCE = new TrackedErrorsManager();

    private TrackedErrorsManager$SingletonHolder() {}
}

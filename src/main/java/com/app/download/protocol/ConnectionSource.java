package com.app.download.protocol;

/**
 * Supplies a provider per name, or a default one.
 */
public interface ConnectionSource {
    ConnectionProvider getProvider(final String name);

    ConnectionProvider getDefaultProvider();
}

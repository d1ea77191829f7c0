package com.app.download.protocol;

/**
 * Supplies a provider per host, or a default one.
 */
public interface ConnectionSource {
    ConnectionProvider getProvider(final String host);

    ConnectionProvider getDefaultProvider();
}

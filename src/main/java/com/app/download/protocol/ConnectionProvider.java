package com.app.download.protocol;

/**
 * Opens connections for one source.
 */
public interface ConnectionProvider {
	Connection openConnection();
}

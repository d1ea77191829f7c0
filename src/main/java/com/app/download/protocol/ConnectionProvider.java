/*
 * Factory for connections; fetchPartitions reads names through the default provider.
 */
package com.app.download.protocol;

import java.io.IOException;

public interface ConnectionProvider {
	Connection openConnection() throws IOException;
}

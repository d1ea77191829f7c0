package prirotor.map;

import java.io.IOException;
import java.util.Hashtable;

import prirotor.config.BinaryConfig;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.ConfigLoadException;
import prirotor.config.XmlConfig;

/**
Provides loading of configuration files. 
*/
public final class MapLoader {
	/**
	Loads a map from the specified source in a background task and reports the result to the
	listener.
	@param source The name or location of the map configuration.
	@param properties Not used.
	@param listener Receives the loaded map or the error.
	*/
	public static void loadMap(String source, Hashtable<String, String> properties, MapLoadListener listener) {
		// Properties are ignored. The task loads without override values.
		LoadTask task = new LoadTask(source, null, listener);
		task.execute(new String[0]);
	}
	
	/**
	Loads a configuration from the specified source, as a binary configuration if possible, else
	as an XML configuration.
	
	@param source Identifies the configuration to load. Must not be null.
	@param properties Optional values applied to a binary configuration, may be null.
	@return A parsed tree of configuration values, not null.
	@throws IOException If the source cannot be accessed.
	@throws ConfigLoadException If the source does not contain a valid configuration.
	*/
	static Config loadConfig(String source, Hashtable<String, String> properties) throws IOException, ConfigLoadException {
		Config result;
		try {
			// A source that fails as a binary configuration is retried as XML. IOException from
			// either attempt propagates.
			BinaryConfig binary = BinaryConfig.open(source);
			result = binary;
			if (properties != null) {
				// Override values apply only to binary configurations.
				result = binary.withValues(properties);
			}
		} catch (ConfigException ex) {
			result = new XmlConfig(source);
		}
		return result;
	}
}

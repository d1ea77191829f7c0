/*
 * Caches opened databases and datasets by name, and every method is synchronized on the instance.
 * Datasets are opened through ResourceLoader.openEntry and then get reserved bytes, lazy loading
 * and a timeout. When the same dataset name comes from a second database, it is cached as
 * "name:path". Entries that fail to load with ignoreIfMissing set are recorded as missing, so
 * later lookups return null instead of throwing.
 */
package prirotor.map.render;

import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.GeoDataset;
import prirotor.ResourceLoader;
import prirotor.RouteException;
import prirotor.config.Config;
import prirotor.config.ConfigException;

public final class DatasetCache {
	
	private final DatasetOpener datasetOpener;
	/**
	 * Keyed by resource path and also by the configured database name.
	 */
	private final Hashtable databasesByName = new Hashtable();
	private final Hashtable datasetsByName = new Hashtable();
	/**
	 * Maps a dataset name to the loader it was found missing in.
	 */
	private final Hashtable missingDatabases = new Hashtable(); 
	/**
	 * Default reserved bytes given to every loaded dataset, unless a "cacheSize" attribute
	 * overrides it.
	 */
	private int cacheSize = 500;
	
	public DatasetCache(DatasetOpener datasetOpener) {
		if (datasetOpener == null) throw new IllegalArgumentException("datasetOpener may not be null.");
		this.datasetOpener = datasetOpener;
	}

	private synchronized int getCacheSize() {
		return cacheSize;
	}
	
	public synchronized final void closeAll() {
		Enumeration e = databasesByName.elements();
		while (e.hasMoreElements()) {
			((ResourceLoader)e.nextElement()).close();
		}
		databasesByName.clear();
		datasetsByName.clear();
	}
	
	public synchronized final ResourceLoader openDatabase(String resourcePath, String key) throws RouteException {
		ResourceLoader database = (ResourceLoader) databasesByName.get(resourcePath);
		if (database == null)
			database = registerDatabase(resourcePath, key);
		return database;
	}
	
	private synchronized ResourceLoader registerDatabase(String resourcePath, String key) throws RouteException {
		ResourceLoader database = createDatabase(resourcePath, key);
		databasesByName.put(resourcePath, database);
		return database;
	}
	
	private synchronized ResourceLoader createDatabase(String resourcePath, String encryptionKey) throws RouteException {
		return ResourceLoader.open(resourcePath, encryptionKey);
	}
	
	/**
	 * Needs a "database" attribute; the name defaults to the path, and a name already in use is
	 * rejected.
	 */
	public synchronized final void addDatabase(Config config) throws ConfigException, RouteException {
		String resourcePath = config.getString("database", null);
		if (resourcePath == null) throw new ConfigException("missing database attribute in GeoDatabase element");
		String databaseName = config.getString("name", resourcePath);
		if (databasesByName.containsKey(databaseName)) {
			throw new ConfigException("Database name must be unique!");
		}
		ResourceLoader db = createDatabase(resourcePath, config.getString("key", null));
		databasesByName.put(databaseName, db);
		// Also register the database under its resource path
		databasesByName.put(resourcePath, db);
	}
	
	/**
	 * A null or empty path looks up a dataset that is already open instead of opening a database.
	 */
	public synchronized final GeoDataset getDataset(String resourcePath, String encryptionKey, String name) throws ConfigException, RouteException {
		return resourcePath != null && !resourcePath.equals("")
				? openDatasetIn(openDatabase(resourcePath, encryptionKey), name) : findOpenedDataset(name);
	}
	
	public synchronized final GeoDataset getDatasetFrom(ResourceLoader database, String name) throws ConfigException {
		return database == null ? findOpenedDataset(name) : openDatasetIn(database, name);
	}
	
	/**
	 * Returns null only when the name is marked missing; any other unknown name throws.
	 */
	private synchronized GeoDataset findOpenedDataset(String name) throws ConfigException {
		final GeoDataset dataset = (GeoDataset) datasetsByName.get(name);
		if (dataset == null) {
			boolean databaseMissing = isMissing(name, null);
			if (!databaseMissing) throw new ConfigException("No database specified for dataset " + name);
		}
		return dataset;
	}
	
	private synchronized GeoDataset openDatasetIn(ResourceLoader database, String name) throws ConfigException {
		GeoDataset dataset;
		if (isMissing(name, database))
			dataset = null;
		else {
			dataset = (GeoDataset)datasetsByName.get(name);
			// For example, "roads" cached from database A and asked for from B is looked up as
			// "roads:" plus B's path, and loaded if that is absent.
			if (dataset == null || !database.equals(dataset.getOwner())) {
				final String cacheName = dataset == null ? name : (name + ":" + database.getPath());
				dataset = (GeoDataset)datasetsByName.get(cacheName);
				if (dataset == null) dataset = loadDataset(cacheName, database, name, false);
			}
		}
		return dataset;	
	}

	public synchronized final GeoDataset openDataset(String cacheName, String databaseName, String datasetName) throws RouteException {
		ResourceLoader resource = (ResourceLoader) databasesByName.get(databaseName);
		if (resource != null) {
			try {
				return loadDataset(cacheName, resource, datasetName, false);
			} catch (Throwable t) {
				// Any failure, including an unchecked one, is turned into a RouteException that
				// carries its message.
				throw new RouteException("Failed to open dataset " + datasetName + ", " + t.getMessage());
			}
		} else throw new RouteException("Unknown database: " + databaseName);
	}
	
	private synchronized GeoDataset loadDataset(final String cacheName, ResourceLoader database, final String name, boolean ignoreIfMissing) throws ConfigException {
		if (database == null) throw new ConfigException("No database specified for dataset " + cacheName);
		GeoDataset ds;
		try {
			final DatasetOpener opener = datasetOpener;
			ds = database.openEntry(name);
		} catch (IllegalArgumentException e) {
			if (!ignoreIfMissing) throw e;
			else {
				markMissing(cacheName, database);
				markMissing(name, database);
				return null;
			} 
		}
		datasetsByName.put(cacheName, ds);
		ds.setReservedBytes(getCacheSize());
		ds.updateLazyLoad(true);
		ds.setTimeout(40);
		return ds;
	}
	
	private synchronized boolean isMissing(String name, ResourceLoader source) {
		if (!missingDatabases.containsKey(name)) {
			return false;
		} else {
			// A null source matches a missing mark from any database.
			return source == null || source == missingDatabases.get(name);
		}
	}
	
	private synchronized void markMissing(String name, ResourceLoader source) {
		missingDatabases.put(name, source);
	}
	
	public synchronized final void addDataset(Config config) throws ConfigException, RouteException {
		final String datasetName = config.getString("dataset");
		String mappedName = config.getString("name", null); 
		if (mappedName != null && datasetsByName.get(mappedName) != null) {
			throw new ConfigException("Dataset name must be unique!");
		}
		final String encryptionKey = config.getString("key", null);
		final String resourcePath = config.getString("database");
		// The database attribute is tried as given, then resolved through config, and a new loader
		// is registered under the resolved path.
		ResourceLoader database = (ResourceLoader) databasesByName.get(resourcePath);
		if (database == null) {
			String fullPath = config.resolve(resourcePath);
			database = (ResourceLoader) databasesByName.get(fullPath);
			if (database == null) database = registerDatabase(fullPath, encryptionKey);
		}
		if (mappedName == null) {
			GeoDataset existing = (GeoDataset) datasetsByName.get(datasetName);
			if (existing != null && existing.getOwner().equals(database)) {
				throw new ConfigException("Dataset specified twice! Use unique names to solve the problem.");
			}
			// Without a "name" attribute, the key is the dataset name, or "name:path" when another
			// database already holds that name.
			mappedName = existing == null ? datasetName : datasetName + ":" + database.getPath();
		}
		// Case-insensitive; any value other than "true" means false.
		final boolean ignoreIfMissing = config.getString("ignoreIfMissing", "false").equalsIgnoreCase("true");
		final GeoDataset ds = loadDataset(mappedName, database, datasetName, ignoreIfMissing);
		if (ds != null) {
			applyParameters(config, ds);
			int desiredCacheSize = config.getInt("cacheSize", -1);
			// Applied after the parameters, and it replaces the default reserved bytes set in
			// loadDataset.
			if (desiredCacheSize >= 0) {
				ds.setReservedBytes(desiredCacheSize);
			}
		}
	}
	
	/**
	 * Collects each "parameter" child's name and value into parallel arrays; with no children,
	 * loadDynamicData is not called.
	 */
	private static void applyParameters(Config config, GeoDataset ds) throws ConfigException, RouteException {
		final Config[] elements = config.getChildren("parameter");
		if (elements.length > 0) {
			String[] names = new String[elements.length];
			String[] expressions = new String[elements.length];
			for (int i = 0; i < elements.length; i++) {
				names[i] = elements[i].getString("name");
				expressions[i] = elements[i].getString("value");
			}
			ds.loadDynamicData(names, expressions, null, null);
		}
	}
	
}

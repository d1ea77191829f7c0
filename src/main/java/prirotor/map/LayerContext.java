/*
 * Gives layers a shared dataset cache and a label placer created lazily. Datasets and databases
 * are opened through the cache, and close shuts down everything it holds.
 */
package prirotor.map;

import prirotor.GeoDataset;
import prirotor.ResourceLoader;
import prirotor.RouteException;
import prirotor.config.ConfigException;
import prirotor.label.LabelPlacer;
import prirotor.map.render.DatasetCache;
import prirotor.map.render.DatasetOpener;

/**
 * Holds the dataset cache used by layers and a lazily created label placer.
 */
public final class LayerContext {

	private LabelPlacer resourceCache = null;

	private final DatasetCache manager = new DatasetCache(new DatasetOpener());

	final DatasetCache getManager() {
		return manager;
	}

	public final void close() {
		manager.closeAll();
	}

	public final GeoDataset openDataset(String database, String name, String datasetName) throws RouteException{
		// The cache takes the name before the database, the reverse of this method's parameter
		// order.
		return manager.openDataset(name,database,datasetName);
	}

	public final GeoDataset openFromSource(ResourceLoader src, String className) throws ConfigException {
		return manager.getDatasetFrom(src, className);
	}

	public final ResourceLoader getSource(String db, String context) throws RouteException {
		// Backslashes become forward slashes before lookup, so "maps\city" and "maps/city" reach
		// the cache the same way.
		db = db.replace('\\','/');
		return manager.openDatabase(db,context);
	}

	public final LabelPlacer getResourceCache() {
		// Created on first request; every later call returns the same placer.
		if (this.resourceCache == null)
			this.resourceCache = new LabelPlacer();

		return resourceCache;
	}
}

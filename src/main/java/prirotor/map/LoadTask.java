package prirotor.map;

import android.os.AsyncTask;

import java.util.Hashtable;

import prirotor.config.Config;

/**
Loads a map configuration in a background thread.
*/
final class LoadTask extends AsyncTask<String, Object, GeoMap> {
	/** The data source that identifies the map to load. */
	private String source;
	/** The configuration values, may be null. */
	private Hashtable params;
	/** Receives the loading result. */
	private MapLoadListener listener;
	
	/**
	Creates a task that loads a map.
	
	@param source The data source that identifies the map to load, not null.
	@param params The configuration values, may be null.
	@param listener Receives the loaded map or the error.
	*/
	LoadTask(String source, Hashtable params, MapLoadListener listener) {
		this.source = source;
		this.params = params;
		this.listener = listener;
	}
	
	/** Tries to load a map in the background. */
	private GeoMap loadInBackground() {
		// load configuration
	    GeoMap result;
		try {
	        this.publishProgress("INIT");
	        Config config = MapLoader.loadConfig(this.source, this.params);
		    this.publishProgress("CONFIGURING");
			result = new GeoMap(config);
		} catch (Exception ex) {
			// report error
		    this.publishProgress("ERROR", ex);
		    result = null;
		}
	    return result;
	}
	
	@Override
	protected final void onProgressUpdate(Object... progress) {
		// Only ERROR reaches the listener. ERROR always carries the exception as its second
		// element.
		if (progress[0].equals("INIT")) {
			// nothing to report
		} else if (progress[0].equals("CONFIGURING")) {
			// nothing to report
		} else if (progress[0].equals("ERROR")) {
			// report exception
			Exception ex = (Exception)progress[1];
			this.listener.onError(ex);
		}
	}

	@Override
	protected final GeoMap doInBackground(String... unused) {
		return this.loadInBackground();
	}
	
	@Override
	protected final void onPostExecute(GeoMap result) {
		if (result != null) {
			// execute callback
			this.listener.onLoaded(result);
		}
	}
}

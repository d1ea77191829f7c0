package prirotor.map;

/**
Defines callbacks to get reports about background loading.
*/
public interface MapLoadListener {
	/** Called when a load error happened. */
	public void onError(Exception exception);
	
	/** Called when loading finished without an error. */
	public void onLoaded(GeoMap map);
}

package se.pridatra.android.client.opengl.objects;

/**
 * The groups of the navigation map's scene, each a node named after its constant. The priority
 * orders nodes kept sorted (Node.addSorted puts higher priorities first); the constants are
 * listed in drawing order, tiles at the bottom and the own position on top.
 */
public enum GroupType {
	OLD_TILES(0),
	NEW_TILES(1),
	SPEED_CAMERAS(2),
	TRAFFIC_FLOWS(3),
	TRAFFIC_INCIDENTS(4),
	DESTINATIONS(5),
	FAVOURITES(6),
	ROUTE(7),
	ROUTE_DESTINATIONS(8),
	ROUTE_FLOWS(9),
	MY_POSITION(10);

	public final int priority;

	GroupType(int priority) {
		this.priority = priority;
	}
}

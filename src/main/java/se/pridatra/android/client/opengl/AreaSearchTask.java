/*
 * Fills the engine's shared searchResults with everything the query touches and then hands off to
 * the UI handler. Favourites are checked first and each is tagged with category 4. The my-position
 * place is added only when no favourite matched. Destinations follow, then traffic messages,
 * skipping objects of type 11. It logs a "Popup shown in map" analytics event and posts message 1
 * to uiHandler after 100 ms. Results are only appended here, so whatever searchResults already
 * holds stays in front.
 */
package se.pridatra.android.client.opengl;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.objects.MapObject;
import se.pridatra.android.client.opengl.objects.ObjectVisitor;
import se.pridatra.android.client.opengl.objects.Spatial;
import se.pridatra.model.Place;
import se.pridatra.tiles.TrafficMessage;

/**
 * Collects the objects hit by a query and shows them in a popup.
 */
final class AreaSearchTask implements Callable<Object> {
    final NavigationGLEngine engine;
    final RoutePair query;

    AreaSearchTask(NavigationGLEngine engine, RoutePair query) {
        this.engine = engine;
        this.query = query;
    }

    @Override
    public final Object call() {
        // Collect all the objects in the wanted area
        MapObject object;
        boolean hasMarker = false;
        // check favorites node first
        for (Spatial favourite : this.engine.favouritesNode.getChildren()) {
            // Only children that implement ObjectVisitor are tested; a hit is then cast to
            // MapObject and its data to Place, so any other data type throws.
            if (favourite instanceof ObjectVisitor
                            && ((ObjectVisitor) favourite).isInView(this.query)) {
                object = (MapObject) favourite;
                Place place = (Place) object.getData();
                // The category is set on the Place returned by getData before it joins the
                // results.
                place.category = 4;
                this.engine.searchResults.add(place);
                hasMarker = true;
            }
        }

        // A favourite in the queried area hides the current-position entry; with no favourite hit,
        // the position is added only if its marker is in view.
        if (!hasMarker) {
            // Handle my position
            if (this.engine.myPositionMarker.isInView(this.query)) {
                this.engine.searchResults.add(this.engine
                                .createCurrentPositionPlace());
            }
        }

        for (Spatial restr : this.engine.destinationsNode.getChildren()) {
            if (restr instanceof ObjectVisitor
                            && ((ObjectVisitor) restr).isInView(this.query)) {
                this.engine.searchResults
                                .add((Place) ((MapObject) restr).getData());
            }
        }

        for (Spatial trfObject : this.engine.trafficIncidentsNode.getChildren()) {
            if (trfObject instanceof ObjectVisitor
                            && ((ObjectVisitor) trfObject).isInView(this.query)) {
                if (trfObject instanceof MapObject) {
                    MapObject mobj = (MapObject) trfObject;

                    // Objects of type 11 in the traffic node are left out; every other hit is
                    // expected to carry a TrafficMessage.
                    if (mobj.getType() != 11) {
                        final TrafficMessage msg = (TrafficMessage) mobj.getData();
                        this.engine.searchResults.add(msg);
                    }
                }
            }
        }
        final Context context = GLEngine.context;

        FlurryAgent.logEvent("Popup shown in map");

        // Message 1 makes NavigationUiHandler run processTouch on the touch event stored in the
        // engine.
        this.engine.uiHandler.sendEmptyMessageDelayed(1, 100);
        return null;
    }
}

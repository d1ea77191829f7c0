/*
 * Builds the map screen inside a given parent and keeps a handle to its OpenGL navigation view and
 * engine. create inflates the layout, creates the engine, wires the surface view and the
 * my-position and layers buttons, then calls the private constructor. The constructor attaches the
 * popup view and wires the zoom buttons. The public show and clear methods each forward one call
 * to the engine. updateZoomButtons keeps the zoom buttons' enabled state in line with the engine's
 * scale after zoom clicks and touches.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.SettingsMapActivity;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.model.PlaceList;
import se.pridatra.tiles.TileData;
import se.pridatra.model.TripReport;

public final class MapViewController implements View.OnTouchListener
{
    /**
     * Static, so they are shared by every controller, and each construction replaces them with the
     * buttons of the newest screen.
     */
    private static Button zoomInButton = null;
    private static Button zoomOutButton = null;
    public GLSurfaceViewTouch navigationView;
    private NavigationGLEngine map;
    
    private MapViewController(GLSurfaceViewTouch navigationView, final NavigationGLEngine engine, ViewGroup root, final View mapNote)
    {
        map = engine;
        this.navigationView = navigationView;
        map.setMapPopup((MapPopupView) mapNote);
        zoomInButton = (Button) root.findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				engine.zoomIn();
				updateZoomButtons();
			}
		});
        zoomOutButton = (Button) root.findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				engine.zoomOut();
				updateZoomButtons();
			}
		});
    }
    
    public static MapViewController create(final Context context, ViewGroup parent, boolean visible)
    {
        // With a non-null parent, View.inflate attaches the layout to parent and returns parent,
        // so lookups on thisView here and on root in the constructor search the same group.
        ViewGroup thisView = (ViewGroup) View.inflate(context, R.layout.activity_show_map, parent);
        View mapNote = thisView.findViewById(R.id.map_note_label);
        final NavigationGLEngine engine = new NavigationGLEngine(context);
        final GLSurfaceViewTouch navigationView = (GLSurfaceViewTouch)thisView.findViewById(R.id.navigation_view);
        navigationView.setController(engine);
        navigationView.setVisibility(View.VISIBLE);
        navigationView.onResume();
        Button reqRouteModeButton = (Button) thisView.findViewById(R.id.myposition_button);
        reqRouteModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Puts the engine into route mode; stopFollowing switches it back off.
				engine.setRouteMode(true);
			}
		});
        Button layersButton = (Button) thisView.findViewById(R.id.map_layer_button);
        layersButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("Clicked layers icon in map");
                context.startActivity(new Intent(context, SettingsMapActivity.class));
			}
		});
        
        return new MapViewController(navigationView, engine, parent, mapNote);
    }

    /**
     * Returns false so the touch is not consumed and still reaches the map. Only the zoom button
     * state is refreshed here.
     */
    public final boolean onTouch(View view, MotionEvent event)
    {
        updateZoomButtons();
        return false;
    }
    
    /**
     * Each show method forwards to an engine call whose name differs from its own: showNote runs
     * searchByName, showRoute runs showDestinations, showMarker runs showRoute and showPoint runs
     * startRouteTo.
     */
    public final void showNote(String note)
    {
        map.searchByName(note);
    }
    
    public final void showRoute(PlaceList destinationList)
    {
        map.showDestinations(destinationList);
    }
    
    public final void showMarker(TripReport item)
    {
        map.showRoute(item);
    }
    
    public final void showPoint(TileData point)
    {
        map.startRouteTo(point);
    }
    
    public final void clearOverlay()
    {
        map.resetMode(0, false);
    }
    
    /**
     * At or above maxScale only zoom in is disabled, and zoom out keeps its prior state. At or
     * below minScale only zoom out is disabled. Both buttons are enabled, and true returned, only
     * for a scale strictly between the bounds.
     */
    final boolean updateZoomButtons()
    {
        boolean enableButtons = false;
        if(map.getCurrentScale() >= map.maxScale)
        {
            zoomInButton.setEnabled(false);
        }
        else if(map.getCurrentScale() <= map.minScale)
        {
            zoomOutButton.setEnabled(false);
        }
        else
        {   
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
            enableButtons = true;
        }
        return enableButtons;
    }
    
    public final void stopFollowing()
    {
        map.setRouteMode(false);
    }
    
    public final NavigationGLEngine getMap() {
    	return map;
    }
    

}

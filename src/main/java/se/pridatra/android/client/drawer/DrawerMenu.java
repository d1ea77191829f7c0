/*
 * Builds the navigation drawer's model as an ordered list of MenuEntry rows: fixed entries,
 * entries shown only when Catalog, UserSettings or DebugSettings flags allow, parent entries with
 * a null tag whose children carry the targets, and finally one entry per ServiceInfo given to
 * setExtraItems. The built list is kept in a static field and returned as that same object.
 * isVisibleActivity separately decides whether an activity may show the drawer.
 */
package se.pridatra.android.client.drawer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.MainActivity;
import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Catalog;
import se.pridatra.model.ServiceInfo;

/**
 * Static class holding the drawer menu model.
 * The tag of each MenuEntry is the name of the Activity it opens.
 */
public final class DrawerMenu {

    /**
     * Read only when buildMenu appends extras, so a new list shows after the next build.
     */
    private static List<ServiceInfo> extraItems = null;

    private static ArrayList<MenuEntry> menuItems = null;

    /**
     * Only the keys are used; every value is null and is never read here.
     */
    private static HashMap<Class<?>, Integer[]> excludedActivities = new HashMap<Class<?>,Integer[]>();
    static {
        excludedActivities.put(MainActivity.class, null);
        excludedActivities.put(GuidanceActivity.class, null);
        excludedActivities.put(SetupActivity.class, null);
    }

    /*
     * Builds the drawer menu model.
     */
    public static ArrayList<MenuEntry> buildMenu(Context context) {
        // A fresh list per build, so the menu reflects the current Country and UserSettings flags
        // each time.
        menuItems = new ArrayList<MenuEntry>();

        // 1. Shop //
        menuItems.add(new MenuEntry("drawer_shop_dic", context.getString(R.string.MOBILE_SHOP_MY_SHOP), R.string.MOBILE_SHOP_MY_SHOP, "ShopActivity"));

        //2. Map //
        menuItems.add(new MenuEntry("drawer_map_dic", context.getString(R.string.BUTTON_MAP), R.string.BUTTON_MAP, "ShowMapActivity"));

        //3. Find //
        if( !Catalog.hasInputs && !Catalog.hasHandlers ) {
            // With neither catalog flag set, Find opens the places search directly instead of
            // becoming a parent.
            MenuEntry menuItem = new MenuEntry("drawer_find_dic", context.getString(R.string.BUTTON_FIND_PLACES), R.string.BUTTON_FIND_PLACES, "FindPlacesActivity");
            menuItems.add(menuItem);
        }
        else {
            // Parent entry with no activity tag; the children added below carry the targets.
            MenuEntry menuItem = new MenuEntry("drawer_find_dic", context.getString(R.string.BUTTON_FIND), R.string.BUTTON_FIND, null);
            menuItem.addChild(new MenuEntry(context.getString(R.string.BUTTON_FIND_PLACES), R.string.BUTTON_FIND_PLACES, "FindPlacesActivity"));

            if( Catalog.hasInputs ) {
                // Both general finds open the same activity and differ only by the trailing
                // argument, 2 or 3.
                menuItem.addChild(new MenuEntry(context.getString(R.string.BUTTON_FIND_PERSON), R.string.BUTTON_FIND_PERSON, "FindGeneralActivity", 2));
            }

            if( Catalog.hasHandlers ) {
                menuItem.addChild(new MenuEntry(context.getString(R.string.BUTTON_FIND_COMPANY), R.string.BUTTON_FIND_COMPANY, "FindGeneralActivity", 3));
            }

            menuItems.add(menuItem);
        }

        //4. Favorites //
        menuItems.add(new MenuEntry("drawer_favourite_dic", context.getString(R.string.BUTTON_FAVOURITES), R.string.BUTTON_FAVOURITES, "FavouritesActivity"));

        //5. Report //
        MenuEntry reportMenu = new MenuEntry("drawer_report_dic", context.getString(R.string.OPTIONS_MENU_NAME), R.string.OPTIONS_MENU_NAME, "ReportActivity");
        menuItems.add(reportMenu);

        //6. My Trips //
        menuItems.add(new MenuEntry("drawer_my_trips_dic", context.getString(R.string.MY_TRIPS), R.string.MY_TRIPS, "MyTripsActivity"));

        //7. Public Tranport //
        if(UserSettings.getInstance().hasPublicTransport) {
            menuItems.add(new MenuEntry("drawer_public_transport_dic", context.getString(R.string.BUTTON_PUBLIC_TRANSPORT), R.string.BUTTON_PUBLIC_TRANSPORT, "PublicTransportFindActivity"));
        }

        //8. My Maps //
        if(UserSettings.getInstance().hasHbrd) {
            MenuEntry menuItem = new MenuEntry("drawer_my_maps_dic", context.getString(R.string.HYBRID_SETTINGS_TITLE), R.string.HYBRID_SETTINGS_TITLE, "MyMapsActivity");
            menuItems.add(menuItem);
        }

        //9. My WisePilot //
        MenuEntry myWisepilot = new MenuEntry("drawer_my_wisepilot_dic", context.getString(R.string.MOBILE_SHOP_MY_WISEPILOT), R.string.MOBILE_SHOP_MY_WISEPILOT, "MyWisepilotActivity");
        menuItems.add(myWisepilot);

        //10. Settings //
        MenuEntry menuItem = new MenuEntry("drawer_settings_dic", context.getString(R.string.BUTTON_SETTINGS), R.string.BUTTON_SETTINGS, null);
        // General, Map and GPS are always present; speed alerts need hasSpeedCameras or
        // hasSafeLane, and navigation needs hasTbt.
        menuItem.addChild(new MenuEntry(context.getString(R.string.SETTINGS_GENERAL), R.string.SETTINGS_GENERAL, "SettingsGeneralActivity"));
        if (UserSettings.getInstance().hasSpeedCameras || UserSettings.getInstance().hasSafeLane) {
            menuItem.addChild(new MenuEntry(context.getString(R.string.SETTINGS_SPEED_ALERTS), R.string.SETTINGS_SPEED_ALERTS, "SettingsSpeedAlertsActivity"));
        }
        if(UserSettings.getInstance().hasTbt) {
            menuItem.addChild(new MenuEntry(context.getString(R.string.SETTINGS_NAVIGATION), R.string.SETTINGS_NAVIGATION, "SettingsNavigationActivity"));
        }
        menuItem.addChild(new MenuEntry(context.getString(R.string.SETTINGS_MAP), R.string.SETTINGS_MAP, "SettingsMapActivity"));
        menuItem.addChild(new MenuEntry(context.getString(R.string.SETTINGS_GPS), R.string.SETTINGS_GPS, "SettingsGPSActivity"));
        if (DebugSettings.getInstance(context).isDebug()) {
            // Added only in debug mode; its title is a literal string rather than a resource.
            menuItem.addChild(new MenuEntry("Debug Settings", 61231223, "SettingsDebugActivity"));
        }
        menuItems.add(menuItem);

        // 11. Help //
        menuItems.add(new MenuEntry(context.getString(R.string.BUTTON_HELP), R.string.BUTTON_HELP, "FaqActivity"));

        // Extra service entries always follow Help, in the order of the extra list.
        appendExtraItems();

        return menuItems;
    }

    private static void appendExtraItems() {
        if (extraItems != null) {
            if (menuItems == null) {
                menuItems = new ArrayList<MenuEntry>();
            }
            // One entry per ServiceInfo, built through MenuEntry's ServiceInfo constructor.
            for (ServiceInfo si : extraItems) {
                menuItems.add(new MenuEntry(si));
            }
        }
    }

    /**
     * Activities are visible from the drawer menu by default; those in the
     * excluded list are not.
     */
    public static boolean isVisibleActivity(Class<?> activity) {
        // While the navigator is active no activity shows the drawer; otherwise only the excluded
        // activities are hidden.
        try {
            if(Core.getInstance().navigator.isActive()) {
                return false;
            }

            if(excludedActivities.containsKey(activity)) {
                return false;
            }
        } catch (RuntimeException ex) {
            // If reaching Core or its navigator throws, the navigator check is skipped and only
            // the exclusion list decides.
            if(excludedActivities.containsKey(activity)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the list reference itself, not a copy; changes to that list appear at the next
     * buildMenu.
     */
    public static void setExtraItems(List<ServiceInfo> extraItems) {
        DrawerMenu.extraItems = extraItems;
    }
}

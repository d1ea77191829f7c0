/*
 * Static factory that hands out the package's concrete implementations behind API and core
 * interfaces, so callers need not name the implementation classes. Most methods just construct one
 * object. The ones taking an Android Context first build a platform context from the application
 * context and pass that on. attachLogger and the two store methods act on existing state instead
 * of creating an SDK object: one registers a filter on a session's router, and the others clear
 * engine data or delete a user file.
 */
package com.briroto.android.net;

import android.content.Context;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GDrawable;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Factory for SDK objects.
 */
public class BrirotoFactory
{
    public static com.briroto.android.api.StatusChecker createRedirect(String requestedUrl)
    {
        return new CallbackRequest(requestedUrl);
    }

    public static com.briroto.android.api.BrirotoClient createSession(Context context, String appName, String appVersion, String api)
    {
        // The platform context is built from the application context rather than from the context
        // as given, and the engine receives that platform context.
        com.briroto.android.hal.PlatformContext nativeContext = com.briroto.android.hal.PlatformFactory.createContentLoader(context.getApplicationContext());
        return new Engine(nativeContext, appName, appVersion, api);
    }

    public static LocationUpdate createLocation(long timestampMs, double latitude, double longitude)
    {
        // Only time and position are supplied; the five remaining values are set to Float.NaN.
        return new LocationRecord(timestampMs, latitude, longitude,
            Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public static com.briroto.android.core.Place createPoint(double latitude, double longitude, double altitude, String identifier)
    {
        // The value after altitude is fixed at 0.0.
        return new GeoItem(latitude, longitude, altitude, 0.0, identifier);
    }

    public static com.briroto.android.core.ShareOptions createEvent(int type, int mode, int index, double accuracy, int reference)
    {
        // Create profile object.
        LocationProfile profile = new LocationProfile();
        // Arguments map to setters by position, not by name: type goes to setIndex, index goes to
        // setSource and reference goes to setInterval.
        profile.setIndex(type);
        profile.setMode(mode);
        profile.setSource(index);
        profile.setAccuracy(accuracy);
        profile.setInterval(reference);

        // Return profile object.
        return profile;
    }

    public static TicketList createTicketList()
    {
        return new LocationHistory();
    }

    public static Participant createMemberList()
    {
        return new ParticipantImpl();
    }

    public static PrivateTicket createInvite(boolean onSession)
    {
        return new TicketImpl(onSession);
    }

    public static Group createTicket(boolean onSession)
    {
        return new GroupImpl(onSession);
    }

    public static com.briroto.android.api.Invite createUser(int type, String name, String details)
    {
        // Built through InviteRecord.create rather than a constructor.
        return InviteRecord.create(type, name, details);
    }

    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        return new PlaceImpl(latitude, longitude, name);
    }

    public static Member createTicketRef(com.briroto.android.api.Member participant, com.briroto.android.api.Ticket ticket)
    {
        return new GroupMembership(participant, ticket);
    }

    public static GroupManager createTaskList()
    {
        return new ServiceManager();
    }

    public static com.briroto.android.hal.LayerSource attachLogger(com.briroto.android.api.BrirotoClient client, Context context)
    {
        // The client must be a Session at run time, or the cast on the next line throws
        // ClassCastException. The logger is wrapped in an AvatarFilter, added as a rule on that
        // session's message router, and then returned to the caller.
        com.briroto.android.hal.LayerSource logger = com.briroto.android.hal.PlatformFactory.createLayerSource(context);
        ((Session)client).getMessageRouter().addRule(new AvatarFilter(logger));
        return logger;
    }

    public static TicketManager createTicketEntry()
    {
        return new CalendarMonitor();
    }

    public static PlaceSearch createInvitation()
    {
        return new SearchManager();
    }

    public static GroupListener createStore(Context context, String api)
    {
        com.briroto.android.hal.PlatformContext environment = com.briroto.android.hal.PlatformFactory.createContentLoader(context.getApplicationContext());
        return new NotificationCenter(environment, api);
    }

    public static ChannelManager createPhoneList()
    {
        return new ExtensionManagerImpl();
    }

    public static Contact createGroup(long id, String name, String details, String type, String pictureUrl)
    {
        return new PersonRecord(id, name, details, type, pictureUrl);
    }

    public static SettingsStore createAccount()
    {
        return new AccountConfig();
    }

    /**
     * Same as createNamedImage with a null id.
     */
    public static Destination createImage(GDrawable nativeLoader)
    {
        // Create and return object.
        return new ImageRequest(null, nativeLoader);
    }

    public static Destination createNamedImage(String id, GDrawable nativeLoader)
    {
        // Create and return object.
        return new ImageRequest(id, nativeLoader);
    }

    public static void clearStore(Context context, String additional)
    {
        // Clears engine data for the given key through a platform context built from the
        // application context.
        Engine.clearData(com.briroto.android.hal.PlatformFactory.createContentLoader(context.getApplicationContext()), additional);
    }

    public static void saveStore(Context context, String additional)
    {
        // Opens the database with the context as passed. When createDatabase returns null nothing
        // is deleted; otherwise the user file for additional is removed.
        com.briroto.android.hal.FileStore database = com.briroto.android.hal.PlatformFactory.createDatabase(context, null, true);
        if(database != null)
        {
            UserManager.deleteUserFile(database, additional);
        }
    }

    public static GBrirotoLite createLiteBriroto(com.briroto.android.api.BrirotoClient briroto)
    {
        // Wraps the full client in the lite interface.
        return new BrirotoImpl(briroto);
    }

    public static GTicketLite createLiteTicket(int type, String name, GPlace place)
    {
        return new TicketWrapper(type, name, place);
    }
}

package com.briroto.android.api;

import android.content.Context;

import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.BrirotoService;

/**
 * Creates Briroto objects.
 */
public abstract class BrirotoFactory {
    /**
     * Creates a Briroto API instance.
     *
     * @param token authentication token sequence
     * @return the created instance
     */
    public static synchronized StatusChecker getApiInstance(String token) {
        // The returned StatusChecker comes from the net package's createRedirect for this token.
        return com.briroto.android.net.BrirotoFactory.createRedirect(token);
    }

    /**
     * Creates a Briroto session.
     *
     * @param context Android context
     * @param uid Briroto user identifier or null
     * @param apiKey Briroto API key
     * @return the Briroto session
     */
    public static synchronized BrirotoClient createSession(Context context, String uid, String apiKey) {
        // Same as the four-argument form with no property path.
        return createSession(context, uid, apiKey, null);
    }

    /**
     * Creates a Briroto session, or returns the one already held by the service.
     *
     * @param context Android context
     * @param uid Briroto user identifier or null
     * @param apiKey Briroto API key
     * @param propertyPath optional property configuration file path
     * @return the Briroto session
     */
    public static synchronized BrirotoClient createSession(Context context, String uid, String apiKey, String propertyPath) {
        // If the service already holds a client, it is returned and the arguments are ignored, so
        // a different uid or key has no effect.
        if (BrirotoService.session != null) {
            return BrirotoService.session;
        }
        else {
            // Only reached when no service client exists; synchronized keeps two threads from both
            // getting here at once.
            return com.briroto.android.net.BrirotoFactory.createSession(context, uid, apiKey, propertyPath);
        }
    }

    /**
     * Creates a Briroto invite.
     *
     * @param type type of invite
     * @param name name of invite or null
     * @param address address of invite
     * @return the Briroto invite
     */
    public static Invite createUser(int type, String name, String address) {
        // Passes the arguments through unchanged, so the type value reaches the net package as
        // given.
        return com.briroto.android.net.BrirotoFactory.createUser(type, name, address);
    }

    /**
     * Creates a Briroto invite of type 7 for the given address.
     *
     * @param address address of invite
     * @return the Briroto invite
     */
    public static Invite createInviteByName(String address) {
        // Always uses invite type 7 with a null name.
        return com.briroto.android.net.BrirotoFactory.createUser(7, null, address);
    }

    /**
     * Creates a Briroto ticket.
     *
     * @param duration duration of the ticket
     * @param message message of the ticket or null
     * @param place the ticket's destination place or null
     * @return the Briroto ticket
     */
    public static Ticket createInviteTicket(int duration, String message, GPlace place) {
        // The false argument is passed to createInvite before the setters below run.
        com.briroto.android.net.PrivateTicket ticket = com.briroto.android.net.BrirotoFactory.createInvite(false);
        ticket.setDuration(duration);
        ticket.setMessage(message);
        // Null place and message are passed through unchecked.
        ticket.setPlace(place);
        return ticket;
    }

    /**
     * Creates a GPlace instance.
     *
     * @param lat latitude of the place
     * @param lng longitude of the place
     * @param name the name of the place or null
     * @return the Briroto place
     */
    public static GPlace createPlace(double lat, double lng, String name) {
        return com.briroto.android.net.BrirotoFactory.createPlace(lat, lng, name);
    }

    /**
     * Creates an image resource from a drawable.
     *
     * @param res drawable
     * @return the created image resource
     */
    public static ImageResource createImage(GDrawable res) {
        return com.briroto.android.net.BrirotoFactory.createImage(res);
    }

    /**
     * Clears persisted data.
     * @param context Android context
     */
    public static void clearStore(Context context) {
        // A null database name is passed on, so which store gets cleared is up to the net package.
        com.briroto.android.net.BrirotoFactory.clearStore(context, null);
    }

    /**
     * Clears persisted data.
     * @param context Android context
     * @param database name of the store to clear or null
     */
    public static void clearStore(Context context, String database) {
        com.briroto.android.net.BrirotoFactory.clearStore(context, database);
    }
}

/*
 * Streams the invites reply into fields. Context 1 carries the top-level result, 2 the other
 * top-level fields, 3 the location profile fields and 4 the fields of one invite view object.
 * startObject in context 4 creates a pending view, value fills it, and endObject keeps it only if
 * both title and token are set. key records the current name and creates the location profile when
 * "loc_profile" appears in context 2; without that key, context-3 values are ignored. Numeric
 * fields not present in the reply stay 0, which InvitesRequest treats as absent.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonValueReader;

public class InvitesResponse extends ApiResponse {

    public LocationProfile locationProfile;
    public VectorArray<PrivateInvite> views;

	public long lastRefresh;
    public long postRate;
    public boolean refreshHistory;

    private PrivateInvite pendingView;

    public InvitesResponse() {
        super();

        locationProfile = null;
        views = new VectorArray<PrivateInvite>();
        
        lastRefresh = 0L;
        postRate = 0L;
        refreshHistory = false;

        pendingView = null;
    }

    @Override
    public boolean startObject(int context) {
        if (context == 4) {
            // Each view object gets a fresh record; context-4 values rely on this having run,
            // since pendingView is null outside a view.
            pendingView = new InviteRecord();
        }
        return true;
    }

    @Override
    public boolean endObject(int context) {
        if (1 == context) {
            parser.popHandler();
        }
        else if (context == 4) {
            // Only keep this view if everything looks kosher.
            if ((pendingView.getTitle() != null) && (pendingView.getToken() != null)) {
                views.addElement(pendingView);
            }
            pendingView = null;
        }
        return true;
    }

    @Override
    public boolean key(int context, String value) {
        currentName = value;
        // Each loc_profile key creates a new profile and replaces any earlier one, so only the
        // last profile's values survive.
        if ((2 == context) && (currentName.equals("loc_profile")))
        {
            locationProfile = new LocationProfile();
        }
        return true;
    }

    @Override
    public boolean value(int context, JsonValueReader r) {
        switch (context) {
            case 1: {
                if (currentName.equals("result")) {
                    result = r.getString(true);
                }
            }
            break;

            case 2: {
                if (currentName.equals("last_refresh")) {
                    lastRefresh = r.getLong();
                }
                else if (currentName.equals("post_rate")) {
                    postRate = r.getLong();
                }
                else if (currentName.equals("refresh_history")) {
                    refreshHistory = r.getBoolean();
                }
                else if (currentName.equals("time")) {
                    time = r.getLong();
                }
                else if (currentName.equals("error")) {
                    error = r.getString(true);
                }
                else if (currentName.equals("error_detail")) {
                    errorDetail = r.getString(true);
                }
            }
            break;

            case 3: {
                if (null == locationProfile) {
                    break;
                }

                if (currentName.equals("mode")) {
                    // mode arrives as a string converted by parseState; the other integer fields
                    // are read as long and cast to int, so values beyond int range wrap.
                    int state = LocationProfile.parseState(r.parseString(true));
                    locationProfile.setIndex(state);
                }
                else if (currentName.equals("dist")) {
                    locationProfile.setAccuracy(r.getDouble());
                }
                else if (currentName.equals("accuracy")) {
                    locationProfile.setMaxAccuracy(r.getDouble());
                }
                else if (currentName.equals("activity")) {
                    locationProfile.setDistance((int)r.getLong());
                }
                else if (currentName.equals("pause")) {
                    locationProfile.setEnabled(r.getBoolean());
                }
                else if (currentName.equals("enable")) {
                    locationProfile.setMode((int)r.getLong());
                }
                else if (currentName.equals("source")) {
                    locationProfile.setSource((int)r.getLong());
                }
                else if (currentName.equals("freq")) {
                    locationProfile.setInterval((int)r.getLong());
                }
            }
            break;

            case 4: {
                if (currentName.equals("id")) {
                    pendingView.setCode(r.getString(true));
                }
                else if (currentName.equals("ticket_id")) {
                    pendingView.setNote(r.getString(true));
                }
                else if (r.getType() == 2)
                {
                    // viewers and last_view are read only when the reader reports type 2; other
                    // value types for these keys are ignored.
                    if (currentName.equals("viewers")) {
                        pendingView.setViewers((int)r.getLong());
                    }
                    else if (currentName.equals("last_view")) {
                        pendingView.setLastViewTime(r.getLong());
                    }
                }
            }
            break;

            default:
            break;
        }
        return true;
    }
}

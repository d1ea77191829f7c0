/*
 * Holds one send or request flow per session key and connects it to the session, a background task
 * list, an avatar image worker and the ticket being built or modified. Instances live in a static
 * map: fromIntent looks one up by the intent's "key" extra or builds a new one, the constructor
 * registers it, and destroy removes it and then executes or cancels the platform task depending on
 * whether submitTicket committed the ticket. An attached activity hosts a queue of dialogs whose
 * head is the one shown. Helpers cover keyboard hiding, location lookup with a fixed fallback,
 * density scaling, typefaces and a timer picker bound to the ShareRequest.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Member;
import com.briroto.android.api.MemberList;
import com.briroto.android.api.SessionSettings;
import com.briroto.android.controls.GTimerView;
import com.briroto.android.controls.TimePickerFragment;
import com.briroto.android.controls.TimeProvider;
import com.briroto.android.controls.UserActionListener;
import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.Task;
import com.briroto.android.kit.send.avatar.AvatarProgress;
import com.briroto.android.kit.send.avatar.AvatarProgressSource;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.net.BrirotoFactory;
import com.briroto.android.net.GroupManager;
import com.briroto.android.net.LocationRecord;
import com.briroto.android.net.Logger;
import com.briroto.android.net.Session;
import com.briroto.android.net.PrivateTicket;
import com.briroto.android.net.TicketStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SendController implements EventListener {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SEND = 1;
    public static final int MODE_REQUEST = 2;
    public static final int REQUEST_PICK_CONTACT = 556;
    public static final int REQUEST_PICK_LOCATION = 557;
    /**
     * Filtered OS release string, computed once per process by getOsVersion.
     */
    private static String osVersionCache = null;
    /**
     * Pending avatar load; AvatarDownloader clears it when its result arrives and destroy clears
     * it to make late events no-ops.
     */
    AvatarDownloader avatarDownloader;
    ActivityBase activity;
    private boolean active;
    /**
     * Result of the last submitTicket call; destroy executes the task when true and cancels it
     * otherwise.
     */
    private boolean ticketCommitted;
    AvatarProgressSource imageWorker;
    private GroupManager tracker;
    private String key = null;
    private int mode = 0;
    private int flags = 0;
    private float density = 1.0f;
    private Session session = null;
    private PrivateTicket ticketData = null;
    private ShareRequest ticketBuilder = new ShareRequest();
    private Task ticket = null;
    private LinkedList<DialogBase> dialogQueue = new LinkedList<>();
    /**
     * Cached TV check: 0 not yet checked, 1 TV, -1 not TV.
     */
    public int tvState = 0;
    /**
     * Live controllers by session key; entries are added in the constructor and removed only by
     * destroy.
     */
    private static HashMap<String, SendController> sInstances = new HashMap<>();
    Fragment fragment = null;

    public static SendController getInstance(String key) {
        String sessionKey = key;
        // With a null key, any registered controller is returned; HashMap order decides which one
        // when several are registered.
        if (sessionKey == null && sInstances.size() > 0) {
            Object k = sInstances.keySet().toArray()[0];
            sessionKey = (String) k;
        }
        return sInstances.get(sessionKey);
    }

    public static SendController fromIntent(Intent intent) {
        if (intent != null) {
            String sessionKey = intent.getStringExtra("key");
            // A missing or empty key yields null, and an unknown key creates a controller using
            // the intent's mode and flags, defaulting both to 0.
            if (!PhoneUtil.isEmpty(sessionKey)) {
                SendController controller = sInstances.get(sessionKey);
                if (controller == null) {
                    int sessionMode = intent.getIntExtra("mode", 0);
                    int sessionFlags = intent.getIntExtra("flags", 0);
                    return new SendController(sessionKey, sessionMode, sessionFlags);
                }
                return controller;
            }
            return null;
        }
        return null;
    }

    private SendController(String key, int mode, int flags) {
        // Registering first means getInstance and fromIntent find this controller even while the
        // rest of construction runs.
        sInstances.put(key, this);
        this.key = key;
        this.mode = mode;
        this.flags = flags;
        this.session = (Session) InstanceRegistry.getInstance().getClient(this.key);
        this.ticket = InstanceRegistry.getInstance().getPlatformObject(this.key);
        // Density is read through getContext, which goes through the session, so the session must
        // be assigned before this line.
        this.density = getContext().getResources().getDisplayMetrics().density;
        // Both fields start null in a new instance, so the image worker and task list are always
        // created here; each one is started after its listener or provider is added.
        if (this.imageWorker == null) {
            this.imageWorker = new AvatarProgress(getSession());
            this.imageWorker.addListener(this);
            this.imageWorker.start();
        }
        if (this.tracker == null) {
            this.tracker = BrirotoFactory.createTaskList();
            this.tracker.addProvider(BrirotoFactory.attachLogger(this.session, getContext()));
            this.tracker.start(this.session);
            ContactDirectory.ensureInstance();
        }
        getSession().addListener(this);
        this.ticketData = (PrivateTicket) InstanceRegistry.getInstance().getTicket(this.key);
        // With no ticket in the registry the builder becomes an empty ShareRequest; with one, it
        // wraps the ticket as Modify or New according to isModifyMode.
        setTicketBuilder(this.ticketData != null ? new ShareRequest(this.ticketData, isModifyMode() ? ShareMode.Modify : ShareMode.New, "api") : null);
        this.active = true;
    }

    public boolean isModifyMode() {
        return 3 == this.mode;
    }

    void destroy() {
        // The active flag makes destroy run its teardown at most once, even if called repeatedly.
        if (this.active) {
            this.active = false;
            sInstances.remove(this.key);
            this.avatarDownloader = null;
            if (this.tracker != null) {
                this.tracker.stop();
                this.tracker = null;
            }
            if (this.imageWorker != null) {
                this.imageWorker.stop();
                this.imageWorker = null;
            }
            getSession().removeListener(this);
            // The platform task gets exactly one outcome: execute when the last submitTicket
            // committed, otherwise onCancelled.
            if (this.ticket != null) {
                if (this.ticketCommitted) {
                    this.ticket.execute();
                } else {
                    this.ticket.onCancelled();
                }
            }
        }
    }

    public int getFlags() {
        return this.flags;
    }

    public Task getTicket() {
        return this.ticket;
    }

    public Context getContext() {
        return getSession().getPlatform().getContext();
    }

    void setActive(boolean active) {
        getSession().setActive(active);
        GroupManager bgTasks = getTracker();
        bgTasks.setActive(active);
    }

    public void submitTicket() {
        // In modify mode the builder writes into the existing ticket, otherwise it updates it; the
        // returned boolean decides the task's outcome in destroy.
        this.ticketCommitted = isModifyMode() ? this.ticketBuilder.writeTo(this.ticketData) : this.ticketBuilder.updateTicket(this.ticketData);
    }

    public void hideKeyboard(ActivityBase primary, DialogBase secondary) {
        try {
            View contentView = null;
            // The dialog's content view is preferred; the activity's is used when no dialog is
            // given or its view has no content frame.
            if (secondary != null) {
                contentView = secondary.getView().findViewById(android.R.id.content);
            }
            if (contentView == null) {
                contentView = primary != null ? primary.findViewById(android.R.id.content) : null;
            }
            if (contentView != null) {
                IBinder winToken = contentView.getWindowToken();
                // A view not yet attached to a window has no token, and then the keyboard is left
                // as it is.
                if (winToken != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(winToken, 0);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logThrowable(ex, false);
        }
    }

    public void hideKeyboard(ActivityBase activity) {
        hideKeyboard(activity, null);
    }

    public void hideKeyboard(DialogBase dialog) {
        hideKeyboard(null, dialog);
    }

    /**
     * The search key in a step's text field closes the keyboard, as the destination step does
     * after starting its search.
     */
    public void handleSearchKey(ActivityBase activity) {
        hideKeyboard(activity);
    }

    public void hideKeyboardForCurrent() {
        hideKeyboard(this.activity, getVisibleDialog());
    }

    public boolean canHandleIntent(Intent intent) {
        try {
            PackageManager packageManager = getContext().getPackageManager();
            // Flag 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept
            // default-category intents count as handlers.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 65536);
            return activities.size() > 0;
        } catch (Exception ex) {
            Logger.logThrowable(ex, false);
            return false;
        }
    }

    public void updateNickname(String newNickname, int flags) {
        // A null name changes nothing, the flags argument is not used, and without a member list
        // the call does nothing.
        if (newNickname != null) {
            MemberList memberList = getSession().getMembers();
            if (memberList != null) {
                memberList.getSelf().setNamedImage(newNickname, null);
            }
        }
    }

    public Session getSession() {
        return this.session;
    }

    public boolean hasSession() {
        return getSession() != null;
    }

    public Member getCurrentUser() {
        MemberList memberList = getSession().getMembers();
        return memberList == null ? null : memberList.getSelf();
    }

    public GroupManager getTracker() {
        return this.tracker;
    }

    public AvatarProgressSource getImageWorker() {
        return this.imageWorker;
    }

    public boolean isTvDevice() {
        // The package manager is queried once; later calls read the cached sign of tvState.
        if (this.tvState == 0) {
            this.tvState = getContext().getPackageManager().hasSystemFeature("com.google.android.tv") ? 1 : -1;
        }
        return this.tvState > 0;
    }

    /**
     * The optional gotFix[0] is set true up front and reset to false only when the fixed fallback
     * position is returned.
     */
    public LocationFix getLocation(boolean[] gotFix) {
        if (gotFix != null && gotFix.length > 0) {
            gotFix[0] = true;
        }
        // A location held by the session settings takes priority over any device fix.
        SessionSettings settings = getSession().getSessionSettings();
        if (settings != null) {
            LocationFix fix = settings.getLocation();
            if (fix != null && fix.hasLocation()) {
                return fix;
            }
        }
        long now = System.currentTimeMillis();
        try {
            Object svcObj = getContext().getSystemService("location");
            LocationManager locationManager = (LocationManager) svcObj;
            Location locationGPS = locationManager.getLastKnownLocation("gps");
            Location locationNetwork = locationManager.getLastKnownLocation("network");
            // A missing fix gets age Long.MAX_VALUE, and a timestamp in the future is clamped to
            // age 0.
            long gpsAge = locationGPS == null ? Long.MAX_VALUE : Math.max(0L, now - locationGPS.getTime());
            long networkAge = locationNetwork == null ? Long.MAX_VALUE : Math.max(0L, now - locationNetwork.getTime());
            // The fresher fix wins; GPS wins a tie
            Location bestLocation = networkAge >= gpsAge ? gpsAge < Long.MAX_VALUE ? locationGPS : null : locationNetwork;
            if (bestLocation != null) {
                // Speed, bearing, altitude and accuracy become NaN when the fix lacks them, and
                // the final field is always NaN.
                return new LocationRecord(bestLocation.getTime(), bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.hasSpeed() ? bestLocation.getSpeed() : Float.NaN, bestLocation.hasBearing() ? bestLocation.getBearing() : Float.NaN, bestLocation.hasAltitude() ? (float) bestLocation.getAltitude() : Float.NaN, bestLocation.hasAccuracy() ? bestLocation.getAccuracy() : Float.NaN, Float.NaN);
            }
        } catch (Exception ex) {
            Logger.logThrowable(ex, false);
        }
        if (gotFix != null && gotFix.length > 0) {
            gotFix[0] = false;
        }
        // Fallback reached when no usable fix exists or the lookup threw; fixed coordinates are
        // stamped with the current time.
        return new LocationRecord(now, 43.993173d, -102.241371d, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public Typeface getTypeface(int flags) {
        // Either of the two low flag bits selects bold: flags 2 gives DEFAULT_BOLD, flags 4 gives
        // DEFAULT.
        return (flags & 3) != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    public void setTypefaceStyle(TextView tv, int flags) {
        if (tv != null) {
            Typeface tf = getTypeface(flags);
            tv.setTypeface(tf);
        }
    }

    public static String normalizeAddress(Invite invite) {
        // Invite type 3 is normalized through PhoneUtil, type 2 is lowercased, and any other type
        // maps to an empty string.
        switch (invite.getType()) {
            case 3:
                return PhoneUtil.normalize(PhoneUtil.safeString(invite.getAddress()));
            case 2:
                return PhoneUtil.safeString(invite.getAddress()).toLowerCase();
            default:
                break;
        }
        return "";
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to nearest: density 1.5 and 10 dp give 15.5, stored
        // as 15; results of 0 or less become 1, so 0.2 dp at density 2.0 still gives 1.
        int px = (int) ((this.density * dp) + 0.5f);
        return px <= 0 ? 1 : px;
    }

    public float scaleDp(float dp) {
        return this.density * dp;
    }

    @Override // com.briroto.android.api.EventListener
    public void onEvent(BrirotoClient g, int type, int events, Object objectOrException) {
        // Type 1 with bit 1024 is ignored on purpose; type 65538 with bit 2048 copies the
        // session's active state to the task list; all other events are only logged.
        if (1 == type && (1024 & events) != 0) {
            // Nothing to do for this event.
        } else if (65538 == type && (2048 & events) != 0) {
            this.tracker.setActive(getSession().isActive());
        } else {
            Logger.log(1, "G.eventsOccurred - " + ListenerEventNames.describeEvents(g, type, events, objectOrException));
        }
    }

    public static String getOsVersion() {
        if (osVersionCache == null) {
            String osVersion = PhoneUtil.safeString(Build.VERSION.RELEASE);
            StringBuilder result = new StringBuilder(osVersion.length());
            for (int index = 0; index < osVersion.length(); index++) {
                char ch = osVersion.charAt(index);
                // Only letters, digits, space and . - _ ( ) | are kept, so a release string such
                // as "10+" becomes "10".
                if ((ch >= 'a' && ch <= 'z') || ((ch >= 'A' && ch <= 'Z') || ((ch >= '0' && ch <= '9') || '.' == ch || '-' == ch || '_' == ch || '(' == ch || ')' == ch || '|' == ch || ' ' == ch))) {
                    result.append(ch);
                }
            }
            osVersionCache = result.toString();
        }
        return osVersionCache;
    }

    public void onActivityAttached(ActivityBase newActivity) {
        this.activity = newActivity;
        // Attaching an activity shows the queued head dialog, which could not be shown while no
        // activity was attached.
        showNextDialog();
    }

    public void onActivityDetached(ActivityBase oldActivity) {
        // Only the currently attached activity can detach itself, so a late detach from an old
        // activity does not drop a newer one.
        if (this.activity == oldActivity) {
            this.activity = null;
        }
    }

    private void showNextDialog() {
        if (this.activity != null && this.dialogQueue.size() > 0) {
            DialogBase dialog = this.dialogQueue.getFirst();
            // The head dialog is shown only if not already active, so repeated calls do not show
            // it twice.
            if (!dialog.isActive()) {
                dialog.show(this.activity.getSupportFragmentManager(), "dialog");
            }
        }
    }

    public void pushDialog(DialogBase dialog) {
        // Retained dialog instances survive activity recreation while they remain queued here.
        dialog.setRetainInstance(true);
        // A pushed dialog jumps ahead of queued ones and is shown at once when an activity is
        // attached; queueDialog instead waits its turn at the tail.
        this.dialogQueue.addFirst(dialog);
        if (this.activity != null) {
            dialog.show(this.activity.getSupportFragmentManager(), "dialog");
        }
    }

    public void queueDialog(DialogBase dialog) {
        dialog.setRetainInstance(true);
        this.dialogQueue.addLast(dialog);
        showNextDialog();
    }

    public boolean hasPendingDialogs() {
        return this.dialogQueue.size() > 0;
    }

    public boolean isDialogVisible() {
        // Only the head dialog is considered, so a visible dialog further back still yields false.
        return this.dialogQueue.size() > 0 ? this.dialogQueue.getFirst().isVisible() : false;
    }

    public DialogBase getVisibleDialog() {
        if (this.dialogQueue.size() > 0) {
            DialogBase topDialog = this.dialogQueue.getFirst();
            if (topDialog.isVisible()) {
                return topDialog;
            }
            return null;
        }
        return null;
    }

    public void removeDialog(DialogBase dialog) {
        // Removing the head lets the next queued dialog show if an activity is attached.
        this.dialogQueue.remove(dialog);
        showNextDialog();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Iterator<DialogBase> it = PhoneUtil.copyList(this.dialogQueue).iterator();
        while (it.hasNext()) {
            DialogBase dlg = it.next();
            dlg.onConfigurationChanged(newConfig);
        }
    }

    public void setTicketBuilder(ShareRequest ticketBuilder) {
        // A null builder is replaced by an empty ShareRequest, so getTicketBuilder never returns
        // null.
        this.ticketBuilder = ticketBuilder == null ? new ShareRequest() : ticketBuilder;
    }

    public ShareRequest getTicketBuilder() {
        return this.ticketBuilder;
    }

    public void clearLatestExpireTime() {
        try {
            Logger.log(1, "G.resetLatestExpireTime(): clearing latest_expire_time_v2");
            BrirotoClient client = getSession();
            if (client != null) {
                TicketStore store = (TicketStore) client.getTicketStore();
                store.resetLatestExpireTime();
            }
        } catch (Exception ex) {
            // Failures are wrapped in SendException and logged with the second argument true,
            // unlike the other handlers here which pass false.
            Logger.logThrowable(new SendException(ex), true);
        }
    }

    public TimePickerFragment createTimerView() {
        TimePickerFragment timeView = new TimePickerFragment();
        timeView.setTimeProvider(new TimeProvider() {
            @Override // com.briroto.android.controls.TimeProvider
            public long getTime() {
                // The picker reads time from the session clock rather than the device clock.
                return SendController.this.getSession().getTime();
            }
        });
        ShareRequest ticketBuilder = getTicketBuilder();
        // A duration of -1 in modify mode means no new duration was chosen, so the picker starts
        // from the ticket's current expire time; otherwise it starts in duration mode, with
        // non-positive durations shown as 0.
        if (!isModifyMode() || -1 != ticketBuilder.duration) {
            timeView.setDurationMode((int) (ticketBuilder.duration > 0 ? ticketBuilder.duration : 0L));
        } else {
            timeView.setModifyMode(ticketBuilder.getTicket().getExpireTime());
        }
        timeView.setOnUserActionCompleteListener(new UserActionListener() {
            @Override // com.briroto.android.controls.UserActionListener
            public void onUserActionComplete(GTimerView gtv) {
                // The chosen duration is written back to the shared builder, then a back press
                // closes the picker.
                SendController.this.getTicketBuilder().duration = gtv.getDuration();
                if (SendController.this.activity != null) {
                    SendController.this.activity.onBackPressed();
                }
            }
        });
        return timeView;
    }
}

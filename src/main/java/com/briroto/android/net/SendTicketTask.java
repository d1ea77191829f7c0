package com.briroto.android.net;

import com.briroto.android.hal.Task;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Task that sends one ticket with the given flags.
 */
class SendTicketTask implements Task
{
    //  MEMBERS

    private GBrirotoLite    briroto;
    private GTicketLite     ticket;
    private int             sendFlags;


    //  INITIALIZATION

    public SendTicketTask(GBrirotoLite briroto, GTicketLite ticket, int sendFlags)
    {
        // save params
        this.briroto   = briroto;
        this.ticket    = ticket;
        this.sendFlags = sendFlags;
    }


    //  PRIVATE METHODS
    private void sendTicket()
    {
        briroto.sendTicket(ticket, sendFlags);
    }


    //  PUBLIC HELPERS

    // Check if the stored version flag is set.
    public static boolean isMigrated(Session session)
    {
        SettingsStore settings = session.getSettings();
        // Counts as migrated when the value stored under the intro version key is 1 or more.
        return settings.getConfig().getLong(Config.getIntroVersion()) >= 1L;
    }
    // Set the stored version flag and save the settings.
    public static void setMigrated(Session session)
    {
        SettingsStore settings = session.getSettings();
        settings.getConfig().put(Config.getIntroVersion(), 1L);
        // Saved at once so the flag is kept.
        settings.save();
    }


    //  Task INTERFACE

    @Override
    public void execute()
    {
        sendTicket();
    }

    @Override
    public void onCancelled()
    {
        // The ticket is sent even when the task is cancelled, the same as when it runs.
        sendTicket();
    }
}

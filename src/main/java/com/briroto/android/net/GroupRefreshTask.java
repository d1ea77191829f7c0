package com.briroto.android.net;

// Task to refresh the group's membership.
class GroupRefreshTask implements Runnable
{
    /**
     * Internal reference to the group to refresh.
     */
    private GroupImpl group_;
    
    public GroupRefreshTask(GroupImpl group)
    {
        group_ = group;
    }

    /*
     * Runnable
     */

    public void run()
    {
        // Runs on the session handler, posted by scheduleRefresh.
        group_.refreshMembers();
    }

}

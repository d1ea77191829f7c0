package com.briroto.android.net;

// Listener that schedules a group refresh when one of its tickets changes.
class GroupChangeListener implements com.briroto.android.api.EventListener
{
    public GroupChangeListener(GroupImpl group)
    {
        group_ = group;
    }
    
    /*
     * IListener
     */
    
    public void onEvent(com.briroto.android.api.BrirotoClient briroto, int eventType, int eventDetail, Object object)
    {
        // Both bit 4 and bit 2 lead to the same refresh; other events are ignored.
        if ((eventDetail & 4) != 0)
        {
            group_.scheduleRefresh();
        }
        else if ((eventDetail & 2) != 0)
        {
            group_.scheduleRefresh();
        }
    }
    
    /*
     * GroupChangeListener
     */
    
    /**
     * Internal reference to group we listen for changes to.
     */
    private GroupImpl group_;
    
}

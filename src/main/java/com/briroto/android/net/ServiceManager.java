package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.hal.LayerSource;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

/**
 * Gathers contacts from layer sources and feeds them to group requests and matcher tasks. Any work
 * that arrives before the first contact list is held back until setContactList.
 */
class ServiceManager implements GroupManager
{
    public ServiceManager()
    {
        m_contactList = null;
        m_providers = new VectorArray<LayerSource>();
        m_requests = new VectorArray<GroupListRequest>();
        m_tasks = new VectorArray<GroupLoader>();
    }

    //  GroupManager Implementation
    @Override
    public void start(BrirotoClient client)
    {
        // Grab event source
        m_client = (Session)client;
        m_eventSource = client.getScheduler();

        // Create pipeline
        m_pipeline = new TaskQueue(m_eventSource);
        m_pipeline.hasCapability(2);

        // Listen to all layer sources
        int providerCount = m_providers.length();
        for (int ii=0; ii<providerCount; ++ii)
        {
            LayerSource provider = m_providers.at(ii);
            // Providers added before start are attached here, and those added later are attached
            // in addProvider; checking m_client keeps a provider from being attached twice.
            provider.attachListener(new ProviderListener(PhoneUtil.wrapThis(this)), m_eventSource);
        }
    }

    @Override
    public void stop()
    {
        // Clear anything in progress
        clear();

        // Shut down pipeline
        m_pipeline.setPaused(true);
        // After stop, m_client is null, so createRequest, submitTask and scheduleSync do nothing
        // instead of using the cleared pipeline.
        m_pipeline = null;

        // Stop all layer sources
        int providerCount = m_providers.length();
        for (int ii=0; ii<providerCount; ++ii)
        {
            LayerSource provider = m_providers.at(ii);
            provider.stop();
        }

        // Remove data
        m_providers.removeAllElements();
        m_contactList = null;

        // Remove references
        m_eventSource = null;
        m_client = null;
    }

    @Override
    public void setActive(boolean active)
    {
        int providerCount = m_providers.length();
        for (int ii=0; ii<providerCount; ++ii)
        {
            LayerSource provider = m_providers.at(ii);
            provider.setActive(active);
        }
    }

    @Override
    public void addProvider(LayerSource provider)
    {
        m_providers.addElement(provider);

        if (m_client != null)
        {
            provider.attachListener(new ProviderListener(PhoneUtil.wrapThis(this)), m_eventSource);
        }
    }

    @Override
    public void refresh()
    {
        // Refresh all providers
        int providerCount = m_providers.length();
        for (int ii=0; ii<providerCount; ++ii)
        {
            LayerSource provider = m_providers.at(ii);
            provider.refresh();
        }
    }

    @Override
    public GroupList createRequest(String filter, int factories)
    {
        // Create a new request for the given informations
        GroupListRequest request = null;
        if (m_client != null)
        {
            // Create requests and remember
            request = new GroupListRequestImpl(m_client, m_pipeline, filter, factories);
            m_requests.addElement(request);

            // Check if we have synced yet or not
            if (m_contactList != null)
            {
                // A request made after a sync gets the current list at once; earlier requests get
                // it from applyContactsToRequests.
                request.loadAll(m_contactList);
            }
        }
        return request;
    }

    @Override
    public void abortRequest(GroupList request)
    {
        GroupListRequest r = (GroupListRequest)request;
        r.abort();
        m_requests.removeElement(r);
    }

    @Override
    public void submitTask(GArray<Invite> invites, ResultCallback callback)
    {
        if (m_client != null)
        {
            // Create a new matcher and add to queue
            ContactMatcher task = new ContactMatcher(m_client, invites, callback);

            // Check if we have contact list or not
            if (m_contactList != null)
            {
                // If we have entries at least then send to pipeline
                if (m_contactList.length() > 0)
                {
                    task.onGroupsLoaded(m_contactList);
                    m_pipeline.addTicket(task);
                }
            }
            else
            {
                // We don't have list yet so store to pending
                m_tasks.addElement(task);
            }
        }
    }

    @Override
    public void clear()
    {
        // Abort all existing requests in progress
        abortRequests();

        // Clear any pending tasks
        clearPendingTasks();
    }

    @Override
    public void abortRequests()
    {
        // Request all data to get aborted and removed
        int size = m_requests.size();
        for (int ii=0; ii<size; ++ii)
        {
            m_requests.elementAt(ii).abort();
        }

        // Clear all requests
        m_requests.removeAllElements();
    }

    @Override
    public void clearPendingTasks()
    {
        m_tasks.removeAllElements();
    }

    //  Internal Methods
    private void applyContactsToRequests()
    {
        // Make sure we have a list
        if (m_contactList != null)
        {
            // Go through list of requests and apply
            int size = m_requests.size();
            for (int ii=0; ii<size; ++ii)
            {
                m_requests.elementAt(ii).loadAll(m_contactList);
            }
        }
    }

    private void flushPendingTasks()
    {
        // Make sure we have a list
        if (m_contactList != null)
        {
            // If we have one then let's process anything that was stored
            if (m_contactList.length() > 0)
            {
                // Process all pending tasks to match list
                int size = m_tasks.size();
                // Pending tasks are only handed on when the list is non-empty, but they are
                // cleared either way.
                for (int ii=0; ii<size; ++ii)
                {
                    GroupLoader task = m_tasks.elementAt(ii);
                    task.onGroupsLoaded(m_contactList);
                    m_pipeline.addTicket(task);
                }
            }

            // Clear out data now
            clearPendingTasks();
        }
    }

    /* package */ final void scheduleSync()
    {
        // Make sure we have a session
        if (m_client != null)
        {
            // Add task to pipeline
            m_pipeline.addTicket(new EntryMerger(PhoneUtil.wrapThis(this), m_client.getCache()));
        }
    }

    /* package */ final void setContactList(VectorArray<Contact> list)
    {
        // Update local list
        m_contactList = list;

        // Apply to all existing requests
        applyContactsToRequests();

        // Process any pending tasks since we may get requests that
        // were created before we actually had a list
        flushPendingTasks();
    }

    //  Members
    private Session m_client;
    private TaskScheduler m_eventSource;
    private TicketTracker m_pipeline;
    private VectorArray<Contact> m_contactList;
    /* package */ VectorArray<LayerSource> m_providers;
    private VectorArray<GroupListRequest> m_requests;
    private VectorArray<GroupLoader> m_tasks;
}

package com.briroto.android.net;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.GroupSession;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.ValueMap;
import com.briroto.android.hal.FileStore;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.VectorArray;

import java.util.Enumeration;

/**
 * Maintains a collection of groups.
 */
class GroupStoreImpl implements GroupStore
{


	/**
	 * Initialize the group manager.
	 */
	public GroupStoreImpl() {
		// Prepare our collections.
		groups = new VectorArray<GroupSession>();

		// Prepare the collection of active groups
		activeGroups = new VectorArray<GroupSession>();

		// Allocate the refcounters
		groupIndex = new RefCounter<GroupSession>();

		// Initialize storage for the persisting group info
		storage = new PersistentStore();

		// Set up the handler for notifications
		listeners = new EventSink(PhoneUtil.literal("GroupManager"));
	}

	@Override public boolean containsId(String groupId)
	{
		// Parse invite code first.
		String id = CommandParser.parseGroupId(groupId, false);
		return id != null;
	}

	@Override public GroupSession findById(final String fullId)
	{
		// Parse invite code first.
		String id = CommandParser.parseGroupId(fullId, true);

		// Bail out early in the case where the input string is an invalid
		// group ID.
		if(id == null)
		{
			return null;
		}

		// Check the active list for an existing group entry
		Group group = (Group)findSession(id);
		// Unknown ids get a placeholder named after the id, tracked at once and fetched from the
		// server.
		if (group == null)
		{
			// Nope, the group isn't active... so create a new one
			// and start trying to look it up.
			group = new GroupImpl(true);
			group.setId(id);
			group.setName(id);
			group.setState(2);
			addGroup(group);
			refreshGroup(group);
		}

		return group;
	}

	@Override public GroupSession findByName(String name) {
		//  Create a new group and mark that it needs fetching.
		Group group = new GroupImpl(false);
		group.setName(name);
		group.setState(2);

		// Track this group and fetch it
		addGroup(group);
		// The local user is added as the first member before the create request is sent.
		Member member = new GroupMembership();
		member.setUser(context.getMembers().getSelf());
		group.addMember(member);
		fetchGroup(group);

		// Return the newly created group back to the calling entity
		return group;
	}

	@Override public GArray<GroupSession> getSessions() {
		return groups;
	}

	@Override public GArray<GroupSession> getActiveSessions() {
		return activeGroups;
	}

	@Override public GroupSession findSession(final String groupId)
	{
		// Matching is case-insensitive here but case-sensitive in findGroup.
		if(!PhoneUtil.isEmpty(groupId))
		{
			int countKnown = activeGroups.size();
			for(int i = 0; i < countKnown; i += 1)
			{
				// Does the cached id match the input?
				GroupSession currentGroup = activeGroups.elementAt(i);
				String currentId = currentGroup.getId();
				if(!PhoneUtil.isEmpty(currentId)) {
					// Case-insensitive check to see if they're equivalent
					if(groupId.equalsIgnoreCase(currentId))
					{
						// We have a match!
						return currentGroup;
					}
				}
			}
		}

		// No dice
		return null;
	}

	@Override public boolean hasPending() {
		return anyActive(activeGroups.elements());
	}

	/**
	 * Only groups in state 3 that are still in the managed list qualify.
	 */
	@Override public boolean addSession(GroupSession session)
	{
		// The input must be non-null.
		if(session == null)
		{
			return false;
		}

		// The id must be non-empty.
		String id = session.getId();
		if(PhoneUtil.isEmpty(id))
		{
			return false;
		}

		// The group must be in state 3.
		if(3 != session.getState())
		{
			return false;
		}

		// The group must be among the managed groups.
		if(!groups.contains(session))
		{
			return false;
		}

		// Cast the session as a group.
		Group group = (Group)session;

		// If the group is already in the active set, stop managing it,
		// mark it and report the update.
		if(findSession(id) != null)
		{
			// Stop managing the group.
			dropGroup(group);

			// Update the group state and fire the 'Group Updated' event.
			group.setState(1);
			group.onEvent(context, 10, 262144, group);
			return false;
		}
		// Otherwise move it to the active set and join it.
		else
		{
			// Move it to the active collection, start managing it, and join it.
			groups.removeElement(group);
			addGroup(group);
			joinGroup(group);
		}

		return true;
	}

	@Override public boolean removeSession(GroupSession session)
	{
		// The input must be non-null.
		if(session == null)
		{
			return false;
		}

		// The id must be non-empty.
		String id = session.getId();
		if(PhoneUtil.isEmpty(id))
		{
			return false;
		}

		// The group must be in state 3.
		if(3 != session.getState())
		{
			return false;
		}

		// The group must be among the managed groups.
		if(!groups.contains(session))
		{
			return false;
		}

		// Cast the session as a group.
		Group group = (Group)session;

		// Update the group state and remove it from the group collection.
		group.setState(1);
		dropGroup(group);
		return true;
	}

	@Override public Enumeration<GroupSession> getEnumeration() {
		return groupIndex.keys();
	}

	/**
	 * On the first reference to a group other than the current group, the scheduler is given a
	 * 5000 timeout.
	 */
	@Override public int indexOf(GroupSession session) {
		int count = groupIndex.increment(session);
		((Group)session).setMaxMembers(count);
		if (1 == count) {
			if (session != currentGroup) {
				if (null != scheduler) {
					scheduler.setTimeout(5000);
				}
			}
		}
		return count;
	}

	@Override public int positionOf(GroupSession session) {
		int count = groupIndex.decrement(session);
		((Group)session).setMinMembers(count);
		return count;
	}

	@Override public void indexAll()
	{
		// Add one reference to every active group
		int countActive = activeGroups.size();
		for(int i = 0; i < countActive; i += 1)
		{
			indexOf(activeGroups.elementAt(i));
		}
	}

	@Override public void setSorted(boolean flush)
	{
		int countActive = activeGroups.size();
		for(int i = 0; i < countActive; i += 1)
		{
			// Grab the currently active group
			GroupSession group = activeGroups.elementAt(i);

			// If flush is set, then drop all remaining reference counts
			if(flush)
			{
				// With flush, references are released until the count reaches zero; otherwise only
				// one is dropped.
				int count = 1;
				while(count > 0)
				{
					count = this.positionOf(group);
				}
			}
			// Otherwise only drop a single reference
			else
			{
				positionOf(group);
			}
		}
	}

	@Override public boolean isEmpty() {
		return groups.isEmpty();
	}

	@Override public boolean isFull()
	{
		return anyActive(groupIndex.keys());
	}

	private boolean anyActive(Enumeration<GroupSession> collection)
	{
		boolean hasActive = false;
		while(collection.hasMoreElements())
		{
			GroupSession session = collection.nextElement();
			// Counts as active only in state 4 with an id.
			if((4 == session.getState()) && (session.getId() != null))
			{
				hasActive = true;
				break;
			}
		}

		return hasActive;

	}
	
	@Override public void start(Session session) {
		// Hold onto the session
		context = session;

		scheduler = context.getServerPost();

		// Initialize the storage
		storage.start(context, null, PhoneUtil.literal("groups_v2"));

		// Create a generic group for associating with the user's "current group"
		currentGroup = new CurrentGroup();
		addGroup(currentGroup);

		// Load groups from whatever we have persisted
		loadFromStorage();
	}
	
	/**
	 * Save must run before clear, which empties the lists being saved.
	 */
	@Override public void stop() {
		// Make sure we persist any information we have
		save();

		// Drop our model
		clear();

		// Drop our store
		storage.stop();

		scheduler = null;

		// Drop the session
		context = null;
	}
	
	@Override public void setActive(boolean active)
	{
		if(!active)
		{
			// Make sure we persist any information we have
			save();
		}
	}

	public static void deleteStoredGroup(FileStore store,String id)
	{
		// Uses the same "groups_v2" name that start gives the store.
		store.deleteFile(PersistentStore.buildFileName(id, PhoneUtil.literal("groups_v2")));
	}

	/**
	 * Adds to the managed list without firing an event, unlike addGroup.
	 */
	@Override public void addActive(Group group) {
		groups.addElement(group);
		group.setSession(context);
	}
	
	@Override public GroupSession findGroup(String id)
	{
		// No id must not mean no match
		if(!PhoneUtil.isEmpty(id))
		{
			int countKnown = groups.size();
			for(int i = 0; i < countKnown; i += 1)
			{
				// Does the cached id match the input?
				GroupSession currentGroup = groups.elementAt(i);
				String currentId = currentGroup.getId();
				if(!PhoneUtil.isEmpty(currentId)) {
					// Case-sensitive check to see if they're equivalent
					if(id.equals(currentId))
					{
						// We have a match!
						return currentGroup;
					}
				}
			}
		}

		// No dice
		return null;
	}

	@Override public void addGroup(Group group) {
		activeGroups.addElement(group);
		group.setSession(context);
		onEvent(context, 9, 4, group);
	}
	
	@Override public void dropGroup(Group group) {
		groups.removeElement(group);
		// Removal is notified, and the session cleared, only when the group was in the active
		// list.
		boolean present = activeGroups.removeElement(group);
		groupIndex.decrement(group);
		if (present) {
			group.setSession(null);
			onEvent(context, 9, 8, group);
		}
	}

	@Override public void clear() {
		// Reset all of our collections. Don't bother sending
		// removal notifications about groups unless they were
		// active in the first place.
		groupIndex.clear();
		groups.removeAllElements();
		// Always takes index 0 because dropGroup shrinks the list each pass.
		while (activeGroups.size() > 0) {
			Group group = (Group)activeGroups.elementAt(0);
			dropGroup(group);
		}
	}

	private void loadGroups() {
		GroupsRequest request = new GroupsRequest(context);
		scheduler.runTask(request,true);
	}
	
	private void fetchGroup(Group group) {
		CreateGroupRequest request = new CreateGroupRequest(context, group);
		scheduler.runTask(request,true);
	}
	
	private void joinGroup(Group group) {
		JoinGroupRequest request = new JoinGroupRequest(context, group);
		scheduler.runTask(request,true);
	}
	
	@Override public void refreshGroup(Group group) {
		GroupRequest request = new GroupRequest(context, group);
		scheduler.runTask(request,true);
	}
	
	@Override public void sendInvite(Group group, PrivateInvite message) {
		message.setSession(context);

		CreateInviteRequest request = new CreateInviteRequest(context, group, message);
		scheduler.runTask(request,true);
	}
	
	@Override public void syncGroup(Group group) {
		GroupEventsRequest request = new GroupEventsRequest(context, group);
		scheduler.runTask(request, true);
	}
	
	@Override public void leaveGroup(Group group) {
		LeaveGroupRequest request = new LeaveGroupRequest(context, group);
		scheduler.runTask(request, true);
	}
	

	@Override public PrivateTicket createMemberTicket(Group group,Member membership,String destination) {
		Participant wrapper = (Participant)membership.getTicket();
		PrivateTicket ticket = new TicketImpl(true);
		ticket.setPaused(false);
		ticket.setKeyAt(destination, CodeUtil.toLong(destination));
		ticket.hasFlag(2);
		wrapper.addTicket(ticket);
		ConditionalRequest request = new ConditionalRequest(context, group, membership, wrapper, ticket);
		context.getServerPost().runTask(request,true);
		return ticket;
	}


	private void loadFromStorage() {
		// Attempt to grab the stored groups from disk
		ValueMap map = storage.load();
		if(map != null) {
			// Grab the groups map from disk
			ValueMap groups = map.getMapByKey(PhoneUtil.literal("groups"));
			if(groups != null) {
				int count = groups.size();
				for(int i = 0; i < count; i += 1) {
					// Generate the entry - easier either way
					ValueMap source = groups.getMapAt(i);
					Group group = new GroupImpl(true);
					group.onError(source);
					// Only active restored groups are re-created, through getGroup, which also
					// refreshes them.
					if (group.isActive()) {
						findById(group.getId());
					}
				}
			}
		}
	}
	
	private void save() {
		// Recreate and flatten our model.
		ValueMap model = new JsonValue(2);
		int count = activeGroups.length();
		if (count > 0) {
			ValueMap groups = new JsonValue(1);
			// Index 0 holds the current group, which is not persisted
			for (int i = 1; i < count; ++i) {
				Group group = (Group)activeGroups.elementAt(i);
				JsonValue flattened = new JsonValue(2);
				group.onResult(flattened, 0);
				groups.appendMap(flattened);
			}
			model.putMap(PhoneUtil.literal("groups"), groups);
		}

		// Whether new or old, save the model.
		storage.save(model);
	}

	@Override public boolean addListener(EventListener listener) {
		return listeners.addListener(listener);
	}
	
	@Override public boolean removeListener(EventListener listener) {
		return listeners.removeListener(listener);
	}
	
	@Override public boolean removeAllListeners() {
		return listeners.removeAllListeners();
	}
	
	@Override public GArray<EventListener> getListeners() {
		return listeners.getListeners();
	}
	
	@Override public void onEvent(BrirotoClient briroto, int category, int eventType, Object object) {
		listeners.eventsOccurred(PhoneUtil.wrap(this), briroto, category, eventType, object);
	}

	@Override public boolean containsKey(long key) {
		return listeners.hasProperty(key);
	}

	@Override public void setValue(long key, Object value) {
		listeners.setProperty(key, value);
	}

	@Override public Object getValue(long key) {
		return listeners.getProperty(key);
	}

	@Override public void removeValue(long key) {
		listeners.removeProperty(key);
	}

	@Override public Enumeration<Long> getKeys() {
		return listeners.propertyKeys();
	}

	@Override public void attach(GObservable callback) {
		listeners.copyPropertiesFrom(callback);
	}

	private Session context;

	// Store-and-forward information
	private PersistentStore storage;

	private VectorArray<GroupSession> groups;

	private RefCounter<GroupSession> groupIndex;

	private VectorArray<GroupSession> activeGroups;

	private Group currentGroup;

	// Event listener support
	private EventSink listeners;

	// Request scheduler
	private ServerRequestQueue scheduler;
}

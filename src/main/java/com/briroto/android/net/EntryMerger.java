package com.briroto.android.net;

import com.briroto.android.hal.DeviceUtil;
import com.briroto.android.hal.VectorArray;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles merging several data source results into a single list
 */
class EntryMerger extends BaseTask {
	/**
	 * Constructor
	 */
	public EntryMerger(ServiceManager host, Validator validator) {
		// Store off references to parent impl and shared validator
		m_host = host;
		m_validator = validator;

		// Create array
		int c = m_host.m_providers.length();
		// One slot per provider, filled in provider order so merge order follows the provider
		// list.
		m_groups = new VectorArray<VectorArray<Contact>>(c);

		// Loop through sources and get their group arrays and count the total number of
		// items we'll need to merge
		int t = 0;
		for (int i=0; i<c; ++i) {
			// Pull off and add in
			VectorArray<Contact> collection = m_host.m_providers.at(i).getPoints();
			m_groups.addElement(collection);

			// Add size to the total
			t += collection.length();
		}

		// Create merged results
		m_contacts = new VectorArray<Contact>(t);
		// Sized to the total item count, the most the merged list and id table can hold when no
		// ids repeat.
		m_unique = new Hashtable<String, Contact>(t);
	}

	/**
	 * From BaseTask
	 */
	@Override
	public void complete() {
		// Do the merge
		mergeEntries();
	}

	/**
	 * From BaseTask
	 */
	@Override
	public void begin() {
		// Hands over the list before complete() fills it, so the host holds the same instance that
		// mergeEntries later fills and sorts.
		m_host.setContactList(m_contacts);
	}

	/**
	 * From BaseTask
	 */
	@Override
	public void end() {
	}

	/**
	 * From BaseTask
	 */
	@Override
	public boolean isDone() {
		// All work happens synchronously in complete(), so the task never waits on anything.
		return true;
	}

	private void mergeEntries() {
		// Loop through the collections we have to merge
		int group_count = m_groups.length();
		for (int i=0; i<group_count; ++i) {
			// Pull off the group
			VectorArray<Contact> entries = m_groups.at(i);
			int size = entries.size();
			for (int j=0; j<size; ++j) {
				// Pull off the entry
				Contact entry = entries.elementAt(j);

				// Validate it to confirm any cross references
				Destination destination = (Destination) entry.getOwner();
				if (null != destination) {
					destination.setListener(m_validator);
				}

				// If it has an id then check the unique list
				String id = entry.getUpdatedAt();
				if (id != null) {
					// Check unique list
					Contact existing = m_unique.get(id);
					if (null != existing) {
						// Prior reference exists so chain together
						entry = new MergedGroup(existing, entry);
					}

					// Drop into table
					m_unique.put(id, entry);
				} else {
					// Doesn't have a unique id so just drop in
					m_contacts.addElement(entry);
				}
			}
		}

		// Now process the table, adding values to the main table
		Enumeration<String> keys = m_unique.keys();
		// Hashtable key order is unspecified, which is why the list is sorted afterwards.
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Contact entry = m_unique.get(key);
			m_contacts.addElement(entry);
		}

		// Sort the array
		m_contacts.sort(new ContactSortComparator(DeviceUtil.getPlatformId()));
	}

	private VectorArray<VectorArray<Contact>> m_groups;

	private Hashtable<String, Contact> m_unique;
	private VectorArray<Contact> m_contacts;

	private ServiceManager m_host;
	private Validator m_validator;
}

/*
 * Screen for choosing a share destination. Each change of text runs search, which clears four
 * result sources and then refills them: recent places at once, and place-search results and
 * tracker contact matches as they arrive. Each arrival calls rebuildList, which joins the
 * non-empty sources in a fixed order and hands them to a new DestinationItemAdapter. Choosing an
 * item writes a Destination into the shared ticket builder, geocoding the item's address first
 * when it has no valid coordinates. The adapter reads the fields selectedItem, geocoding,
 * searchText and tagKey while drawing rows.
 */
package com.briroto.android.kit.send;

import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.R;
import com.briroto.android.api.SessionSettings;
import com.briroto.android.controls.ClearableEditText;
import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.events.FlowLogger;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.net.AddressInfo;
import com.briroto.android.net.Contact;
import com.briroto.android.net.GroupList;
import com.briroto.android.net.LocationRecord;
import com.briroto.android.net.Logger;
import com.briroto.android.net.PlaceDetails;
import com.briroto.android.net.PlaceList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DestinationFragment extends BrirotoFragment
	implements EventListener, SearchResultsListener
{
	/**
	 * Word boundaries passed to HtmlBuilder.markMatches, both when filtering recent places here
	 * and when highlighting rows in the adapter, so filtering and highlighting agree.
	 */
	static final char[] SEPARATORS = new char[] { ' ', '-' };

	/**
	 * Key for View.setTag, so the adapter can tell which item a recycled row last
	 * showed.
	 */
	int tagKey = R.id.briroto_tag_destination_item;
	/**
	 * Last searched text, lowercased by the text watcher. It decides header wording in rebuildList
	 * and what the adapter highlights.
	 */
	String searchText = "";

	/**
	 * searchTask runs the typed-text place search and selectTask geocodes the selected item's
	 * address. Each is aborted only by its own flow, so selecting does not cancel a running
	 * search.
	 */
	SearchEngine searchTask = new SearchEngine();
	private SearchEngine selectTask = new SearchEngine();

	/**
	 * Set for the duration of selectItem; a nested call during that time returns at once.
	 */
	boolean selecting = false;
	DestinationItem selectedItem;
	/**
	 * True while selectTask resolves the selected item's address; the adapter then shows the
	 * checked row's icon as busy.
	 */
	boolean geocoding;

	/**
	 * Item built in onResume for a destination that was already set; cleared once a different item
	 * is selected.
	 */
	private DestinationItem currentLocationItem;

	private ListView listView;
	private ViewGroup trayView;
	/**
	 * Tracker request for contact matches. It is aborted when a new search starts or the fragment
	 * is destroyed, and nulled once its results are taken in onEvent.
	 */
	private GroupList pendingSearch;

	/**
	 * The four sources for the list, where null means nothing found; items holds their
	 * concatenation with headers as shown.
	 */
	private List<DestinationItem> activePlaces;
	private List<DestinationItem> recentPlaces;
	private List<DestinationItem> contactMatches;
	List<DestinationItem> searchResults;
	private ArrayList<DestinationItem> items;

	/**
	 * Inflate the layout for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FlowLogger.logMethod(getClass(), new Object[] { inflater, container, savedInstanceState });

		return inflater.inflate(R.layout.briroto_fragment_destination, null);
	}

	/**
	 * Find controls in their views and store references
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int flags = getG().getFlags();

		listView = (ListView) view.findViewById(R.id.briroto_list_destinations);
		trayView = (ViewGroup) view.findViewById(R.id.briroto_layout_tray);

		// Fills the first list: empty text lists every located recent place, starts no place
		// search because the text is under three characters, and still creates a contact request.
		search("");

		ClearableEditText cet = (ClearableEditText) view.findViewById(R.id.briroto_cet);

		// if flag exists to disable, don't allow text input, otherwise monitor text changes (auto-search)
		if ((flags & 0x300) != 0) {
			cet.setReadOnly(true, false);
		} else {
			cet.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Looks the view up again and does nothing once the fragment no longer has
					// one.
					View view = getView();

					if (view != null) {
						ClearableEditText cet = (ClearableEditText) view.findViewById(R.id.briroto_cet);
						String text = cet.getText().toString().toLowerCase();

						// Comparing the lowercased text avoids a new search when only case
						// changed, e.g. typing "Home" after "home" was searched.
						if (text.compareTo(searchText) != 0) {
							search(text);
						}
					}
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
		}

		cet.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any bit in the action mask counts, so every editor action restarts the current
				// search and hides the keyboard; returning false keeps the default handling.
				if ((actionId & EditorInfo.IME_MASK_ACTION) != 0) {
					searchTask.restart();
					getG().hideKeyboard((ActivityBase) getActivity());
				}
				return false;
			}
		});

		cet.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or Search key-down does the same as an editor action; returning false lets
				// the key still reach the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((KeyEvent.KEYCODE_ENTER == keyCode) || (KeyEvent.KEYCODE_SEARCH == keyCode)) {
						searchTask.restart();
						getG().hideKeyboard((ActivityBase) getActivity());
					}
				}
				return false;
			}
		});

		// if needed (requires/enforces flag), add listener to delete button
		if ((flags & 0x100) != 0) {
			view.findViewById(R.id.briroto_button_delete).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.briroto_button_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectItem(null);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getG().getSession().addListener(this);

		// reselect a destination that is already set
		ShareRequest request = getG().getTicketBuilder();
		if ((null != request) && (null != request.destination) && request.destination.hasLocation()) {
			currentLocationItem = new PlaceItem(request.destination.toPlace(), null, false, ItemKind.LIST_RECENT);
			selectItem(currentLocationItem);
		}

		// Still needed when no destination exists, to hide the tray.
		updateSelectedPlaceView();
	}

	@Override
	public void onPause() {
		super.onPause();
		getG().getSession().removeListener(this);

		// Copies the name shown in the tray back into the destination, trimmed, when the screen is
		// left.
		ShareRequest request = getG().getTicketBuilder();
		if ((null != request) && (null != request.destination) && request.destination.hasLocation()) {
			request.destination.setName(((TextView) trayView.findViewById(R.id.briroto_text_name)).getText().toString().trim());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops both engines and the pending contact request, then drops the lists and views.
		searchTask.abort();
		selectTask.abort();

		if (pendingSearch != null) {
			SendController.getInstance(null).getTracker().abortRequest(pendingSearch);
			pendingSearch = null;
		}

		activePlaces = null;
		recentPlaces = null;
		contactMatches = null;
		searchResults = null;
		items = null;
		selectedItem = null;
		listView = null;
	}

	@Override
	public void onEvent(BrirotoClient client, int evt, int arg, Object obj) {
		Logger.log(1, "ActivityDestination.eventsOccurred - " + ListenerEventNames.describeEvents(client, evt, arg, obj));
		// Event code 1 with bit 0x400 in arg recomputes distances and redraws rows; code 65539
		// with bit 1 takes contact matches from the pending request.
		if (1 == evt) {
			if ((0x400 & arg) != 0) {
				updateDistances();
				((DestinationItemAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		} else if (65539 == evt) {
			if ((1 & arg) != 0) {
				// consider contact search results current when they're received
				contactMatches = (pendingSearch == null) ? null : contactMatchesFor(pendingSearch.getGroups());
				pendingSearch = null;
				if (contactMatches != null && contactMatches.size() > 0) {
					rebuildList();
				}
			}
		}
	}

	private void updateSelectedPlaceView() {
		ShareRequest request = getG().getTicketBuilder();
		// The tray is hidden unless the ticket has a destination with a location; the setIfChanged
		// helpers touch views only on a real change.
		if ((null == request) || (null == request.destination) || !request.destination.hasLocation()) {
			SendUtils.setVisibilityIfChanged(trayView, View.GONE);
		} else {
			SendUtils.setTextIfChanged((TextView) trayView.findViewById(R.id.briroto_text_name), SendUtils.normalizeText(request.destination.getName()));

			TextView addressView = (TextView) trayView.findViewById(R.id.briroto_text_address);
			String address = SendUtils.normalizeText(request.destination.address);
			// An empty address is cleared and hidden, so no blank line remains under the name.
			if (!PhoneUtil.isEmpty(address)) {
				SendUtils.setTextIfChanged(addressView, address);
				SendUtils.setVisibilityIfChanged(addressView, View.VISIBLE);
			} else {
				SendUtils.setTextIfChanged(addressView, "");
				SendUtils.setVisibilityIfChanged(addressView, View.GONE);
			}

			SendUtils.setVisibilityIfChanged(trayView, View.VISIBLE);
		}
	}

	/**
	 * Resets all sources for the new text, then refills them. A place search starts only for three
	 * or more characters (e.g. "caf" starts one, "ca" does not). A contact request is made for any
	 * text, including empty text. Recent places are filtered synchronously, and the list is
	 * rebuilt now and again as each asynchronous result arrives.
	 */
	final void search(String text) {
		boolean hasText = !PhoneUtil.isEmpty(text);
		searchText = text;

		// abort/clear all internal fields (up first!)
		searchTask.abort();
		if (pendingSearch != null) {
			SendController.getInstance(null).getTracker().abortRequest(pendingSearch);
			pendingSearch = null;
		}
		recentPlaces = null;
		activePlaces = null;
		contactMatches = null;
		searchResults = null;

		// maybe start new search engine
		if ((null != text) && (text.length() >= 3)) {
			searchTask.start(text, 1000, new SearchListener() {
				@Override
				public void onSearchResults(SearchEngine engine, int error, GArray<PlaceDetails> results) {
					// A null or empty result set leaves the current list unchanged.
					if (null != results) {
						searchResults = searchResultsFrom(results);
						if ((null != searchResults) && (searchResults.size() > 0)) {
							rebuildList();
						}
					}
				}
			});
		}

		pendingSearch = getG().getTracker().createRequest(text, 4);
		// Registers this fragment so onEvent receives the request's completion event.
		pendingSearch.addListener(this);

		recentPlaces = recentPlacesFor(text);
		activePlaces = activePlacesFor(text);
		rebuildList();
	}

	List<DestinationItem> activePlacesFor(String query) {
		return null;
	}

	List<DestinationItem> recentPlacesFor(String query) {
		// Returns null instead of an empty list when nothing matches; rebuildList treats both as
		// no section.
		List<DestinationItem> resultSet = null;
		PlaceList places = getG().getSession().getPlaceList();

		if (places != null) {
			for (GPlace place : PhoneUtil.iterate(places.getPlaces())) {
				if ((null != place) && place.hasLocation()) {
					// Empty text keeps every place with a location. Otherwise the name must match
					// through markMatches, and the item kind records whether it came from browsing
					// or searching.
					if (PhoneUtil.isEmpty(query) ||
							HtmlBuilder.markMatches(PhoneUtil.safeString(place.getName()), null, query, SEPARATORS)) {
						if (null == resultSet) {
							resultSet = new LinkedList<DestinationItem>();
						}
						resultSet.add(new PlaceItem(place, null, true, PhoneUtil.isEmpty(query) ? ItemKind.LIST_RECENT : ItemKind.SEARCH_LIST_RECENT));
					}
				}
			}
		}

		return resultSet;
	}

	/**
	 * Creates one ContactMatchItem per address, so a contact with two addresses gives two rows and
	 * one with none gives no row; returns null when no row results.
	 */
	List<DestinationItem> contactMatchesFor(GArray<Contact> matches) {
		List<DestinationItem> resultSet = null;

		for (Contact cgi : PhoneUtil.iterate(matches)) {
			for (AddressInfo contact : PhoneUtil.iterate(cgi.getItems())) {
				if (null == resultSet) {
					resultSet = new LinkedList<DestinationItem>();
				}
				resultSet.add(new ContactMatchItem(contact, cgi));
			}
		}

		return resultSet;
	}

	/**
	 * One SearchResultItem per place, or null for no places.
	 */
	List<DestinationItem> searchResultsFrom(GArray<PlaceDetails> places) {
		List<DestinationItem> resultSet = null;

		for (PlaceDetails pd : PhoneUtil.iterate(places)) {
			if (null == resultSet) {
				resultSet = new LinkedList<DestinationItem>();
			}
			resultSet.add(new SearchResultItem(pd));
		}

		return resultSet;
	}

	/**
	 * Headers appear only with two or more non-empty sections. For example, 2 recent places, 1
	 * contact match and 3 search results give 3 sections, so items holds 3 headers plus 6 entries,
	 * 9 in all; with only recent places, no header is added.
	 */
	final void rebuildList() {
		boolean hasActive = (activePlaces != null) && (activePlaces.size() > 0);
		boolean hasRecent = (recentPlaces != null) && (recentPlaces.size() > 0);
		boolean hasContacts = (contactMatches != null) && (contactMatches.size() > 0);
		boolean hasSearch = (searchResults != null) && (searchResults.size() > 0);

		int sections = (hasActive ? 1 : 0) + (hasRecent ? 1 : 0) + (hasContacts ? 1 : 0) + (hasSearch ? 1 : 0);
		boolean hasHeaders = (sections > 1) ? true : false;
		int headerSize = (hasHeaders ? sections : 0);
		// These sums only size the ArrayList's initial capacity.
		int lcton = headerSize + (hasActive ? activePlaces.size() : 0) + (hasRecent ? recentPlaces.size() : 0) + (hasContacts ? contactMatches.size() : 0);
		int srsz = (hasSearch ? searchResults.size() : 0);

		items = new ArrayList<DestinationItem>(lcton + srsz);
		if (hasActive) {
			if (hasHeaders) {
				items.add(new HeaderItem("Active places (" + activePlaces.size() + ")"));
			}
			items.addAll(activePlaces);
		}

		if (hasRecent) {
			if (hasHeaders) {
				items.add(new HeaderItem("Recent places (" + recentPlaces.size() + ")"));
			}
			items.addAll(recentPlaces);
		}

		if (hasContacts) {
			if (hasHeaders) {
				items.add(new HeaderItem((PhoneUtil.isEmpty(searchText) ? "Contacts (" : "Contact matches (") + contactMatches.size() + ")"));
			}
			items.addAll(contactMatches);
		}

		if (hasSearch) {
			if (hasHeaders) {
				items.add(new HeaderItem("Search results (" + searchResults.size() + ")"));
			}
			items.addAll(searchResults);
		}

		updateBusyState(true);
		// Distances are filled before the adapter is created, so the first drawing already shows
		// them.
		updateDistances();

		// A new adapter on each rebuild; its constructor also resets the list's click listener.
		listView.setAdapter(new DestinationItemAdapter(this, listView, items));
	}

	private void updateBusyState(boolean start) {
	}

	/**
	 * Without a location fix nothing changes. Items without valid coordinates, such as an
	 * unresolved contact match with NaN, keep their earlier distance and bearing. distanceBetween
	 * gives metres in results[0] and the initial bearing in results[1].
	 */
	private void updateDistances() {
		SessionSettings settings = getG().getSession().getSessionSettings();
		LocationFix location = (null == settings) ? null : settings.getLocation();
		if (null != location && location.hasLocation()) {
			double latTo, lonTo;
			for (DestinationItem item : PhoneUtil.toIterable(items)) {
				latTo = item.getLatitude();
				lonTo = item.getLongitude();
				if (LocationRecord.isValidLatLng(latTo, lonTo)) {
					float[] results = new float[2];
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), latTo, lonTo, results);
					item.distance = results[0];
					item.bearing = results[1];
				}
			}
		}
	}

	/**
	 * Selecting the same item again, or calling during a selection, does nothing. Coordinates that
	 * pass the check are written to the ticket at once. Otherwise the destination is cleared while
	 * selectTask geocodes the item's extra info: no result shows a message and deselects, one
	 * result goes to onResultSelected, and several open a SearchResultsDialog that reports back
	 * through onResultSelected or onDismissed.
	 */
	void selectItem(DestinationItem item) {
		if (selecting || (item == selectedItem)) {
			return;
		}

		selecting = true;
		selectTask.abort();

		boolean isOrWasCurrent = (currentLocationItem != null)
				&& ((currentLocationItem == item) || (currentLocationItem == selectedItem));
		if (item != currentLocationItem) {
			currentLocationItem = null; // clear item if a different one is selected
		}

		selectedItem = item;
		// Reset here so a geocode left from an earlier selection no longer shows the busy state.
		geocoding = false;

		if (null != selectedItem) {
			double latTo = selectedItem.getLatitude(), lonTo = selectedItem.getLongitude();
			if (LocationRecord.isValidLatLng(latTo, lonTo)) {
				getG().getTicketBuilder().destination = new Destination(latTo, lonTo, selectedItem.getName());
				getG().getTicketBuilder().destination.address = selectedItem.getExtraInfo();
			} else {
				// try to resolve lat/lon from address
				geocoding = true;
				selectTask.start(selectedItem.getExtraInfo(), 0, new SearchListener() {
					@Override
					public void onSearchResults(SearchEngine engine, int error, GArray<PlaceDetails> results) {
						// if destination still selected (hasn't been dismissed while geocoding)..
						if (null != selectedItem) {
							if ((null == results) || (0 >= results.length())) {
								// show a message and clear the selection if no results were available
								getG().pushDialog(new MessageDialog(
										getResources().getString(R.string.briroto_dialog_no_search_results_title),
										getResources().getString(R.string.briroto_dialog_no_search_results_message),
										null, false, null));
								// Clears selectedItem and the ticket's destination, as the delete
								// button does.
								selectItem(null);
							} else {
								// if results available, display (custom) search results dialog to user for confirmation (or cancel)
								if (results.length() > 1) {
									getG().pushDialog(new SearchResultsDialog(results, DestinationFragment.this));
								} else {
									onResultSelected(results.at(0));
								}
							}
						}
					}
				});

				// reset destination while geocoding address
				getG().getTicketBuilder().destination = null;
			}
		} else {
			getG().getTicketBuilder().destination = null;
		}

		// Redrawing rows moves the check mark and busy state to the new selection; the guard is
		// released last.
		updateSelectedPlaceView();
		((DestinationItemAdapter) listView.getAdapter()).notifyDataSetChanged();

		selecting = false;
	}

	@Override
	public void onResultSelected(PlaceDetails details) {
		// Ignored when the selection was cleared meanwhile. Storing the place on the item gives it
		// valid coordinates equal to the destination's, so its row shows as checked and gets a
		// distance.
		if ((null != details) && (null != selectedItem)) {
			selectedItem.setResolvedPlace(details);
			getG().getTicketBuilder().destination = new Destination(details.getLatitude(), details.getLongitude(), selectedItem.getName());
			getG().getTicketBuilder().destination.address = details.getAddress();
			updateDistances();
			geocoding = false;

			// notify destination view adapter that place has been selected, then update destination view
			((DestinationItemAdapter) listView.getAdapter()).notifyDataSetChanged();
			updateSelectedPlaceView();
		}
	}

	@Override
	public void onDismissed() {
		// Dismissing the results dialog deselects, which also clears the ticket's destination.
		selectItem((DestinationItem) null);
	}

	private void releaseResources() {
	}
}

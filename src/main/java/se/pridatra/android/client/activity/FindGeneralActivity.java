/*
 * Builds one search form for five modes chosen by the activity context value: 1 address, 2 person,
 * 3 company, 4 intersection and 5 position, going by the titles set in onCreate. onCreate creates
 * field holders for the mode, fills the country spinner and attaches a text watcher that enables
 * the Find button. Spinner picks go through onSpinnerItemSelected, which in address mode rebuilds
 * the form from the selected catalog's descriptor. saveSelection stores the pick in UserSettings,
 * where onCreate reads it back next time. onClickFind reads the fields and starts
 * DestinationSelectActivity with the search and cache entries packed into the intent.
 */
package se.pridatra.android.client.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.Vector;

import android.content.Intent;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.widget.AutoCompleteTextView;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.Address;
import se.pridatra.model.Catalog;
import se.pridatra.model.GpsFix;
import se.pridatra.model.MenuPage;
import se.pridatra.util.Shape;
import se.pridatra.util.ImageData;
import se.pridatra.util.Tokenizer;

/**
 * Holders that a mode does not use stay null, so code shared across modes checks each holder for
 * null before touching it.
 */
public class FindGeneralActivity extends BaseActivity {

	/**
	 * Slots that become the house number, intersection, postal code or region field: the first
	 * for whichever the address descriptor asks for first, the second for the next.
	 */
	private FindFieldHolder extraInputField;

	private FindFieldHolder secondExtraField;

	/**
	 * Street in address mode, name in person and company modes, first street in intersection mode.
	 */
	FindFieldHolder primaryField;

	/**
	 * Second street; only intersection mode creates it.
	 */
	private FindFieldHolder secondaryField;

	/**
	 * Takes the house number role from a descriptor 'N' entry and is read by
	 * address.setHouseNumber.
	 */
	FindFieldHolder nameField;

	FindFieldHolder placeField;

	/**
	 * Takes the 'I' role; onClickFind writes it to the address district.
	 */
	private FindFieldHolder intersectionField;

	/**
	 * Takes the 'P' role; onClickFind writes it to the address postal code.
	 */
	private FindFieldHolder personField;

	private FindFieldHolder regionField;

	/**
	 * Country spinner; null in position mode.
	 */
	FindFieldHolder countryField;

	/**
	 * Sub-catalog spinner filled by populateSubItems; null in position mode.
	 */
	FindFieldHolder filterField;

	FindFieldHolder latitudeField;

	FindFieldHolder longitudeField;

	Button findButton;

	/**
	 * Descriptor of the form now laid out, so onSpinnerItemSelected rebuilds views only when it
	 * changes.
	 */
	private String currentFormKey;

	private ViewGroup viewContainer;

	/**
	 * Returns early with the holders left null if ensureStarted fails or the layout has no
	 * button1.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		Catalog last = null;

		super.onCreate(savedInstanceState);
		if (!ensureStarted()) return;
		setContentView(R.layout.activity_find_general);
		findButton = (Button) findViewById(R.id.button1);
		if (findButton == null) return;
		findButton.setClickable(true);

		viewContainer = (ViewGroup) findViewById(R.id.activity_find_general_viewcontainer);

		// These two spinners exist in the layout for every mode; position mode hides them and
		// nulls the fields so later null checks skip them.
		filterField = new FindFieldHolder(FindGeneralActivity.this, R.id.text5, R.id.spinner1);
		countryField = new FindFieldHolder(FindGeneralActivity.this, R.id.text6, R.id.spinner2);

		int from = ResultReceiverIntents.getActivityContext(this);
		switch (from) {
			case 1:
				setTitle(R.string.BUTTON_FIND_ADDRESS);
				// Address mode keeps the layout's labels here; its extra slots get labels and
				// roles later from the catalog descriptor in onSpinnerItemSelected.
				primaryField = new FindFieldHolder(this, R.id.text1, R.id.edit1);
				placeField = new FindFieldHolder(this, R.id.text2, R.id.edit2);
				extraInputField = new FindFieldHolder(this, R.id.text4, R.id.edit4);
				secondExtraField = new FindFieldHolder(this, R.id.text3, R.id.edit3);
				primaryField.setSuggestionState(1);
				break;

			case 2:
				setTitle(R.string.BUTTON_FIND_PERSON);
				primaryField = new FindFieldHolder(this, R.id.text1, R.id.edit1);
				primaryField.setLabels(getString(R.string.YWP_PERSON_NAME), getString(R.string.YWP_EXAMPLE_PERSON_NAME));
				placeField = new FindFieldHolder(this, R.id.text2, R.id.edit2);
				placeField.setLabels(getString(R.string.YWP_PERSON_PLACE), getString(R.string.YWP_EXAMPLE_PERSON_PLACE));
				primaryField.setSuggestionState(4);
				countryField.setLabels(getString(R.string.GENERAL_COUNTRY), null);
				break;

			case 3:
				setTitle(R.string.BUTTON_FIND_COMPANY);
				primaryField = new FindFieldHolder(this, R.id.text1, R.id.edit1);
				primaryField.setLabels(getString(R.string.YWP_COMPANY_NAME),
						getString(R.string.YWP_EXAMPLE_COMPANY_NAME));
				placeField = new FindFieldHolder(this, R.id.text2, R.id.edit2);
				placeField.setLabels(getString(R.string.YWP_COMPANY_PLACE), getString(R.string.YWP_EXAMPLE_COMPANY_PLACE));
				primaryField.setSuggestionState(2);
				countryField.setLabels(getString(R.string.GENERAL_COUNTRY), null);
				break;

			case 4:
				setTitle(R.string.BUTTON_FIND_INTERSECTION);
				primaryField = new FindFieldHolder(this, R.id.text1, R.id.edit1);
				secondaryField = new FindFieldHolder(this, R.id.text2, R.id.edit2);
				placeField = new FindFieldHolder(this, R.id.text3, R.id.edit3);
				primaryField.setLabels(getString(R.string.INTERSECTIONINPUT_STREET_NAME_1),
						getString(R.string.INTERSECTIONINPUT_STREET_NAME_1_HELP));
				primaryField.setSuggestionState(1);
				secondaryField.setLabels(getString(R.string.INTERSECTIONINPUT_STREET_NAME_2),
						getString(R.string.INTERSECTIONINPUT_STREET_NAME_2_HELP));
				secondaryField.setSuggestionState(1);
				placeField.setLabels(getString(R.string.ADDRESSINPUT_CITY_POSTAL_CODE),
						getString(R.string.ADDRESSINPUT_CITY_HELP));
				countryField.setLabels(getString(R.string.GENERAL_COUNTRY), null);
				break;

			case 5:
				setTitle(R.string.BUTTON_FIND_POSITION);
				latitudeField = new FindFieldHolder(this, R.id.text1, R.id.edit1);
				longitudeField = new FindFieldHolder(this, R.id.text2, R.id.edit2);
				latitudeField.setLabels(getString(R.string.GENERAL_LATITUDE),
						getString(R.string.POSITIONINPUT_LATITUDE_HELP));
				latitudeField.setSuggestionState(3);
				longitudeField.setLabels(getString(R.string.GENERAL_LONGITUDE),
						getString(R.string.POSITIONINPUT_LONGITUDE_HELP));
				longitudeField.setSuggestionState(3);
				countryField.setVisibility(View.GONE);
				countryField = null;
				filterField.setVisibility(View.GONE);
				filterField = null;
				break;
		}

		if ((countryField != null) && (countryField.isShown())) {
			Vector visible = null;
			Catalog current = null;
			// Person and company modes preselect the catalog whose key saveSelection stored:
			// languageDefault for person, languageFallback for company.
			if (ResultReceiverIntents.isActivityContextOneOf(FindGeneralActivity.this, 2, 3)) {
				visible = Catalog.filter(ResultReceiverIntents.hasActivityContext(FindGeneralActivity.this, 2));
				String key = ResultReceiverIntents.hasActivityContext(FindGeneralActivity.this, 2) ? UserSettings.getInstance().languageDefault : UserSettings.getInstance().languageFallback;
				if (visible != null) {
					for (int i = 0, size = visible.size(); i < size; i++) {
						if (((Catalog) visible.elementAt(i)).key.equals(key)) {
							current = (Catalog) visible.elementAt(i);
							break;
						}
					}
				}
			} else if (ResultReceiverIntents.isActivityContextOneOf(FindGeneralActivity.this, 1, 4)) {
				// Address and intersection modes list only top-level catalogs. If the remembered
				// catalog is a child, its parent is selected here and the child, kept in last, is
				// passed to populateSubItems as the filter spinner's preferred entry.
				visible = new Vector();
				String key = UserSettings.getInstance().language;
				last = current = Catalog.find(key);
				if ((current != null) && (current.parent != null)) current = current.parent;
				if (Catalog.visible != null) {
					for (int i = 0; i < Catalog.visible.length; i++) {
						Catalog item = Catalog.visible[i];
						if (item.parent == null) visible.addElement(item);
					}
				}
			}
			if (visible != null) {
				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, visible);
				adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
				countryField.spinner.setAdapter(adapter);
				// The first selection is handled by a direct call, so labels, layout or logo are
				// set before the user acts.
				if (current != null) {
					countryField.spinner.setSelection(visible.indexOf(current));
					onSpinnerItemSelected(countryField.spinner, visible.indexOf(current));
					populateSubItems(current, last);
				}
			}

			// The listener is attached in a runnable posted to the spinner's queue, which runs
			// after onCreate returns and after the selections above are made.
			countryField.spinner.post(new Runnable() {

				public void run() {
					AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							onSpinnerItemSelected((Spinner) parent, position);
						}

						public void onNothingSelected(AdapterView<?> parent) {}
					};
					countryField.spinner.setOnItemSelectedListener(listener);
					// filterField is non-null here, since only position mode nulls it and that
					// mode also nulls countryField.
					filterField.spinner.setOnItemSelectedListener(listener);
				}
			});

		}

		TextWatcher textWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				boolean isEnabled = false;
				switch (ResultReceiverIntents.getActivityContext(FindGeneralActivity.this)) {

					case 5:
						// Position mode needs both coordinates.
						isEnabled = (latitudeField != null) && (latitudeField.getTextLength() > 0)
								&& (longitudeField != null) && (longitudeField.getTextLength() > 0);
						break;

					default:
						// Other modes need any one of primary, place or house number text. The
						// watcher is attached only to primary and place, so the nameField term is
						// checked only when one of those changes.
						boolean isPrimaryOrPlaceFilled = ((primaryField != null) && (primaryField.getTextLength() > 0))
								|| ((placeField != null) && (placeField.getTextLength() > 0));
						isEnabled = (isPrimaryOrPlaceFilled)
								|| ((nameField != null) && (nameField.getTextLength() > 0));
						break;
				}
				findButton.setEnabled(isEnabled);
			}
		};

		// Only visible holders get the watcher; hidden ones never affect the button.
		if ((primaryField != null) && (primaryField.isShown())) primaryField.searchView.addTextChangedListener(textWatcher);
		if ((placeField != null) && (placeField.isShown())) placeField.searchView.addTextChangedListener(textWatcher);
		if ((latitudeField != null) && (latitudeField.isShown()))
			latitudeField.searchView.addTextChangedListener(textWatcher);
		if ((longitudeField != null) && (longitudeField.isShown()))
			longitudeField.searchView.addTextChangedListener(textWatcher);
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		// Closes any suggestion dropdown left open on every holder that exists.
		if ((finishing) || (!ensureStarted())) return;
		if (primaryField != null) primaryField.dismissSuggestions();
		if (secondaryField != null) secondaryField.dismissSuggestions();
		if (nameField != null) nameField.dismissSuggestions();
		if (placeField != null) placeField.dismissSuggestions();
		if (intersectionField != null) intersectionField.dismissSuggestions();
		if (personField != null) personField.dismissSuggestions();
		if (regionField != null) regionField.dismissSuggestions();
		if (countryField != null) countryField.dismissSuggestions();
		if (filterField != null) filterField.dismissSuggestions();
		if (latitudeField != null) latitudeField.dismissSuggestions();
		if (longitudeField != null) longitudeField.dismissSuggestions();
	}

	/**
	 * Returns the holder for an optional role: the one it already has, or the first slot that no
	 * other role has taken yet, else null.
	 */
	private FindFieldHolder claimExtraField(FindFieldHolder current) {
		if (current != null) return current;
		// Example: a descriptor with N then R. N finds extraInputField free and takes it. R sees
		// extraInputField held by nameField and takes secondExtraField. A third optional role
		// finds both held and gets null, so its entry is skipped.
		FindFieldHolder slot = isClaimed(extraInputField) ? secondExtraField : extraInputField;
		return isClaimed(slot) ? null : slot;
	}

	private boolean isClaimed(FindFieldHolder slot) {
		// Compares by identity against the four optional roles. It is reached only from address
		// mode, where both extra slots are non-null.
		return (slot == nameField) || (slot == intersectionField) || (slot == personField) || (slot == regionField);
	}

	private boolean isMyCurrentLocation() {
		// Compares the place text with the localized current-location string.
		return placeField != null ? (placeField.toString().equals(getString(R.string.GENERAL_MY_CURRENT_LOCATION))) : false;
	}

	private String buildCurrentLocationQuery() {
		String query = null;
		if (isMyCurrentLocation()) {
			GpsFix fix = Core.getInstance().events.getLastPosition();
			// Encodes the last GPS fix as the place string, joining the values of getLatitudeMicro
			// and getLongitudeMicro with commas. Returns null when the place holds any other text.
			query = "__myCurrentLocation," + fix.getLatitudeMicro() + "," + fix.getLongitudeMicro();
		}
		return query;
	}

	/**
	 * Each mode validates its fields and either shows a message or starts
	 * DestinationSelectActivity for result with request code 0. Any Throwable is logged and
	 * dropped, so a failure shows nothing to the user.
	 */
	public void onClickFind(View v) {
		try {
			ClientUtils.hideKeyboard(this);

			Intent intent;
			intent = null;
			switch (ResultReceiverIntents.getActivityContext(this)) {
				case 1: {
					// address
					UserSettings cfg = UserSettings.getInstance();
					Address address = new Address();
					boolean useCity = false;
					// The GPS query replaces the typed city and sets useCity. Otherwise the typed
					// city is used with the country code from cfg.language.
					String cityOrDirect = buildCurrentLocationQuery();
					if (cityOrDirect != null) {
						useCity = true;
					} else {
						cityOrDirect = placeField.toString();
						address.setCountryCode(cfg.language);
					}

					if (isMyCurrentLocation()) {
						GpsFix fix = Core.getInstance().events.getLastPosition();
						cityOrDirect = "__myCurrentLocation" + "," + fix.getLatitudeMicro() + "," + fix.getLongitudeMicro();
						useCity = true;
					} else {
						address.setCountryCode(cfg.language);
					}
					address.setCity(cityOrDirect);
					// Each optional role is copied only when visible, meaning the current
					// descriptor placed it in the form.
					if ((primaryField != null) && primaryField.isShown()) address.setStreet(primaryField.toString());
					if ((nameField != null) && nameField.isShown()) address.setHouseNumber(nameField.toString());
					if ((intersectionField != null) && intersectionField.isShown())
						address.setDistrict(intersectionField.toString());
					if ((personField != null) && (personField.isShown())) address.setPostalCode(personField.toString());
					if ((regionField != null) && (regionField.isShown())) address.setRegion(regionField.toString());

					// A current-location search skips the isWithinLimits check.
					if ((useCity) || (address.isWithinLimits())) {
						FlurryAgent.logEvent("Address search", true);
						intent = ResultReceiverIntents.createIntent(this, DestinationSelectActivity.class);
						AddCacheContainer streetEntry = null;
						AddCacheContainer regionEntry;
						// Cache entries use type 1 for street and 0 for region. Either may be null
						// inside the array.
						if ((primaryField != null) && (primaryField.getTextLength() > 0))
							streetEntry = new AddCacheContainer(1, primaryField.toString());
						if ((regionField != null) && (regionField.getTextLength() > 0))
							regionEntry = new AddCacheContainer(0, regionField.toString());
						else regionEntry = null;
						DestinationSelectActivity.putAddressSearch(intent, getResultReceiver(), address, true, new AddCacheContainer[] { streetEntry, regionEntry });
						startActivityForResult(intent, 0);
					} else {
						showMessage(getString(R.string.INFO_LOOKUP_INVALID_INPUT), null);
					}
					break;
				}

				case 2:
				case 3: {
					boolean ok = true;

					boolean personSearch = ResultReceiverIntents.hasActivityContext(this, 2);
					Catalog country = (Catalog) countryField.spinner.getSelectedItem();
					// The provider is rhs for person search and lhs for company, the same choice
					// onSpinnerItemSelected makes for the logo.
					Shape provider = personSearch ? country.rhs : country.lhs;

					String textName = primaryField.toString();

					String cityOrDirect = buildCurrentLocationQuery();
					if (cityOrDirect == null) {
						cityOrDirect = placeField.toString();
						if (cityOrDirect != null) {
							// Wildcards are rejected only in a typed place, never in the GPS
							// query.
							if ((cityOrDirect.indexOf("*") != -1) || (cityOrDirect.indexOf("?") != -1)) ok = false;
						}
					}

					// Example: "+46701234567" drops its first three characters and gets a leading
					// zero, giving "0701234567".
					if (textName.startsWith("+4")) textName = "0" + textName.substring(3);

					// The empty check runs after that rewrite.
					if (textName.length() == 0) {

						// user didn't specify any name
						showMessage(getString(R.string.INFO_PLEASE_ENTER_A_VALID_NAME), null);

					} else if (!ok) {

						// user specified place name with wildcards
						showMessage(getString(R.string.INFO_YWP_INVALID_CITY_NAME), null);

					} else {

						AddCacheContainer entry = new AddCacheContainer(personSearch ? 4 : 2, textName);
						// The fourth argument is 0 for person and 1 for company; the cache entry
						// type is 4 or 2 to match.
						MenuPage page = new MenuPage(country.key, textName, cityOrDirect, personSearch ? 0 : 1, provider.type);
						intent = ResultReceiverIntents.createIntent(this, DestinationSelectActivity.class);
						DestinationSelectActivity.putDirectorySearch(intent, getResultReceiver(), page, new AddCacheContainer[] { entry }, true);
						startActivityForResult(intent, 0);

					}
					break;
				}

				case 4: {
					String country = UserSettings.getInstance().language;
					String cityOrDirect = buildCurrentLocationQuery();
					String streetA = primaryField.toString();
					String streetB = secondaryField.toString();
					if (cityOrDirect == null) {
						cityOrDirect = placeField.toString();
					}
					// At least one street is needed. An empty street is still passed as text, but
					// its cache entry is null.
					if ((streetA.length() <= 0) && (streetB.length() <= 0)) {
						showMessage(getString(R.string.INFO_LOOKUP_INVALID_INPUT), null);
					} else {
						AddCacheContainer firstEntry = (streetA.length() > 0) ? new AddCacheContainer(1, streetA)
								: null;
						AddCacheContainer secondEntry = (streetB.length() > 0) ? new AddCacheContainer(1, streetB.toString())
								: null;
						intent = ResultReceiverIntents.createIntent(this, DestinationSelectActivity.class);
						DestinationSelectActivity.putIntersectionSearch(intent, country, cityOrDirect, streetA, streetB, new AddCacheContainer[] {
								firstEntry, secondEntry });
						startActivityForResult(intent, 0);
					}
					break;
				}

				case 5: {
					String latitude = latitudeField.toString();
					String longitude = longitudeField.toString();
					// Only emptiness is checked here; both texts are passed on unparsed.
					if ((latitude.length() == 0) || (longitude.length() == 0)) {
						showMessage(getString(R.string.INFO_WRONG_FORMAT_ON_POSITION), null);
					} else {

						AddCacheContainer firstEntry = new AddCacheContainer(3, latitude);
						AddCacheContainer secondEntry = new AddCacheContainer(3, longitude);
						intent = ResultReceiverIntents.createIntent(this, DestinationSelectActivity.class);
						DestinationSelectActivity.putPositionSearch(intent, latitude, longitude, new AddCacheContainer[] { firstEntry, secondEntry });
						startActivityForResult(intent, 0);
					}
					break;
				}
			}
		} catch (Throwable e) {
			Log.w("FindGeneralActivity", "Excpetion", e);
		}
	}

	/**
	 * Builds the filter list from the catalogs in Catalog.visible whose parent is the given one,
	 * with a synthetic "All" entry first. Example: a parent with children A and B gives [All, A,
	 * B].
	 */
	private void populateSubItems(Catalog parent, Catalog preferred) {
		if (parent == null) return;
		Vector subItems = null;
		for (int i = 0; i < Catalog.visible.length; i++) {
			Catalog item = Catalog.visible[i];
			if (item.parent == parent) {
				if (subItems == null) {
					subItems = new Vector();
					Catalog all = new Catalog();
					all.label = getString(R.string.GENERAL_ALL);
					subItems.add(all);
				}
				subItems.addElement(item);
			}
		}

		if (subItems != null) {
			filterField.setVisibility(View.VISIBLE);
			ArrayAdapter adapter = new ArrayAdapter(FindGeneralActivity.this, android.R.layout.simple_spinner_item,
					subItems);
			adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
			filterField.spinner.setAdapter(adapter);
			// The preferred child is selected and handled at once. When preferred is the parent
			// itself, meaning the remembered catalog was top-level, no extra handling runs.
			if (preferred != null) {
				filterField.spinner.setSelection(subItems.indexOf(preferred));
				if (!preferred.equals(parent)) {
					onSpinnerItemSelected(filterField.spinner, subItems.indexOf(preferred));
				}
			}
		} else {
			// With no children the filter is hidden and the old adapter emptied, so no stale
			// entries remain.
			filterField.setVisibility(View.GONE);
			if (filterField.spinner.getAdapter() != null) {
				((ArrayAdapter) filterField.spinner.getAdapter()).clear();
			}
		}
	}

	/**
	 * Reacts to a country or filter pick: relabels and rebuilds the form, saves the choice, feeds
	 * the catalog to place suggestions, and in person or company mode shows the provider logo.
	 */
	private void onSpinnerItemSelected(Spinner spinner, int position) {
		Catalog selected = (Catalog) spinner.getItemAtPosition(position);
		boolean isFilterDropDownBox = filterField != null ? spinner == filterField.spinner : false;

		switch (ResultReceiverIntents.getActivityContext(this)) {
			case 4:
				// Intersection mode relabels the filter with the pick, then falls through into the
				// address handling because there is no break.
				if (filterField != null) filterField.setLabels(selected.toString(), null);
			case 1: {

				if (isFilterDropDownBox) {
					String firstItem = getString(R.string.GENERAL_ALL);
					// "All" is matched by label and stands for the country's own catalog, so the
					// parent is the one saved and used for suggestions.
					if (firstItem.equals(selected.label)) {
						selected = (Catalog) countryField.spinner.getSelectedItem();
					}
				} else {
					// A country pick refills the filter. Any selection that triggers comes back
					// here for the filter spinner, which does not repopulate, so there is no loop.
					populateSubItems(selected, null);
				}

				if (ResultReceiverIntents.getActivityContext(this) == 1) {

					String formKey = selected.getDescriptor();

					// The same descriptor keeps the existing views and any text already entered.
					if (!formKey.equals(currentFormKey)) {
						currentFormKey = formKey;

						// This also removes the Find button, which is added back after the fields.
						viewContainer.removeAllViews();

						// Optional fields are reset so that the descriptor decides again which
						// roles the extra slots take.
						nameField = null;
						intersectionField = null;
						personField = null;
						regionField = null;

						// the descriptor lists fields as type;label;hint triples
						Tokenizer tokens = new Tokenizer(formKey, ';');
						// Entries are laid out in descriptor order. Example:
						// "S;label;hint;C;label;hint" gives street then city.
						while (tokens.hasMoreTokens()) {
							char type = tokens.nextToken().charAt(0);

							String label = tokens.nextToken();
							String hint = tokens.nextToken();

							FindFieldHolder cur = null;
							switch (type) {
								case 'S':
									// street name
									cur = primaryField;
									break;
								case 'N':
									// house number
									nameField = claimExtraField(nameField);
									cur = nameField;
									break;
								case 'C':
									// city
									cur = placeField;
									break;
								case 'I':
									intersectionField = claimExtraField(intersectionField);
									cur = intersectionField;
									break;
								case 'P':
									personField = claimExtraField(personField);
									cur = personField;
									break;
								case 'R':
									// region
									regionField = claimExtraField(regionField);
									cur = regionField;
									break;

								case 'O':
									// country
									cur = countryField;
									break;
								case 'T':
									cur = filterField;
									break;
							}
							// Unknown letters, and optional roles with no free slot, add nothing.
							if (cur == null) continue;
							cur.setVisibility(View.VISIBLE);
							cur.setLabels(label, hint);

							// Each view is detached from its old parent first, because Android's
							// addView refuses a child that already has a parent. The views start
							// in the inflated layout or in the previous form.
							ViewGroup container = viewContainer;
							if (cur.titleView != null) {
								if ((cur.titleView.getParent() != null)
										&& ((cur.titleView.getParent() instanceof ViewGroup))) {
									((ViewGroup) cur.titleView.getParent()).removeView(cur.titleView);
								}
								container.addView(cur.titleView);
							}
							if (cur.searchView != null) {
								if ((cur.searchView.getParent() != null)
										&& ((cur.searchView.getParent() instanceof ViewGroup))) {
									((ViewGroup) cur.searchView.getParent()).removeView(cur.searchView);
								}
								container.addView(cur.searchView);
							}
							if (cur.spinner != null) {
								if ((cur.spinner.getParent() != null)
										&& ((cur.spinner.getParent() instanceof ViewGroup))) {
									((ViewGroup) cur.spinner.getParent()).removeView(cur.spinner);
								}
								container.addView(cur.spinner);
							}
						}
						viewContainer.addView(findButton);
					}

				}

				// Runs for address and intersection modes on every pick, not only when the form
				// changes.
				saveSelection(selected);
				placeField.setSuggestions(selected);
				placeField.dismissSuggestions();
				break;
			}
			case 2:
			case 3: {
				boolean personSearch = ResultReceiverIntents.hasActivityContext(this, 2);
				Shape res = personSearch ? selected.rhs : selected.lhs;
				// With no provider the method stops before saving, and the logo keeps its previous
				// state.
				if (res == null) break;
				ImageData providerEntry = res.data;
				ImageView logo = (ImageView) findViewById(R.id.provider_logo);
				if (providerEntry != null) {
					// The image is encoded to bytes by the codec, then decoded into a Bitmap for
					// the logo.
					byte[] imagedata = AppServices.codec.encodeImage(providerEntry);
					logo.setImageBitmap(BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length));
					logo.setVisibility(View.VISIBLE);
				} else {
					logo.setVisibility(View.GONE);
				}
				saveSelection(selected);
				placeField.setSuggestions(selected);
				placeField.dismissSuggestions();
				break;
			}
		}
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter is handled only while some view inside the form has focus; otherwise it goes
			// to super.
			View parent = viewContainer != null ? viewContainer.findFocus() : null;
			if (parent != null) {
				// on enter, go to next focus
				View curFocus = parent.focusSearch(View.FOCUS_DOWN);
				if (curFocus != null) {
					boolean hide = false;
					if (curFocus != null) {
						if (curFocus instanceof EditText) {
							String contents = ((EditText) curFocus).getText().toString().trim();
							hide = (contents.length() == 0);
						}
					}
					// Focus moves to the next field below only if it is an empty EditText. A
					// filled, non-text or missing next view ends editing instead.
					if (hide) {
						curFocus.requestFocus();
						return true;
					}
				}
				clearFocusAndHideKeyboard();
				return true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the keyboard but is still passed to super.
			clearFocusAndHideKeyboard();
		}
		return super.onKeyUp(keyCode, event);
	}

	final void clearFocusAndHideKeyboard() {
		// Relies on viewContainer being set by onCreate. Moving focus to the container takes it
		// off any field before the keyboard is hidden.
		View parent = viewContainer.findFocus();
		if ((parent != null) && (parent instanceof AutoCompleteTextView)) {
			((AutoCompleteTextView) parent).dismissDropDown();
		}
		viewContainer.requestFocus();
		ClientUtils.hideKeyboard(this);
	}

	private void saveSelection(Catalog selected) {
		UserSettings cfg = UserSettings.getInstance();
		String key = selected.key;
		// Each mode writes the same settings that onCreate reads, so the choice is restored on the
		// next visit.
		switch (ResultReceiverIntents.getActivityContext(this)) {
			case 2:
			case 3: {
				boolean isPrimary = ResultReceiverIntents.hasActivityContext(this, 2);
				String store = isPrimary ? UserSettings.getInstance().languageDefault : UserSettings.getInstance().languageFallback;
				if (!store.equals(key)) {
					if (isPrimary) {
						cfg.languageDefault = key;
					} else {
						cfg.languageFallback = key;
					}
				}
				break;
			}
			case 1:
			case 4: {
				if (!key.equals(cfg.language)) {
					cfg.language = key;
					// Catalog.remember is called only when the language key actually changes.
					Catalog.remember(key);
				}
				break;
			}
		}
		// A save is scheduled on every call, even when no setting changed.
		cfg.scheduleSave();
	}

	protected final void focusFindButton() {
		// Clears the current focus first, then makes button1 focusable and requests focus on it.
		if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		if (findViewById(R.id.button1) != null) {
			((Button) findViewById(R.id.button1)).setFocusable(true);
			((Button) findViewById(R.id.button1)).invalidate();
			((Button) findViewById(R.id.button1)).requestFocus();
			((Button) findViewById(R.id.button1)).invalidate();
		}
	}
}

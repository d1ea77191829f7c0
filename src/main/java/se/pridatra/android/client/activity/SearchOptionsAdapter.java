/*
 * Builds a search-origin list of five fixed option labels. When the mode has stored recent places
 * or routes, it adds a non-selectable header row and then one row per stored result. The
 * constructor calls buildLabels once to fill labels and searchResults. getView renders two
 * layouts, told apart by the holder's isCategory flag, and getSearchResult maps a position back to
 * the stored Place.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Place;

final class SearchOptionsAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<String> baseLabels;
	private ArrayList<String> labels;
	private int categoryIndex;
	private LayoutInflater inflater;
	private int mode;
	private Vector<?> searchResults;
	private boolean hasSearchResults;

	public SearchOptionsAdapter(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		inflater = LayoutInflater.from(context);
		baseLabels = new ArrayList<String>();
		baseLabels.add(context.getString(R.string.GENERAL_MY_CURRENT_LOCATION));
		baseLabels.add(context.getString(R.string.BUTTON_ADDRESS));
		baseLabels.add(context.getString(R.string.BUTTON_PERSON));
		baseLabels.add(context.getString(R.string.BUTTON_COMPANY));
		baseLabels.add(context.getString(R.string.BUTTON_FAVOURITES));
		// The header always follows the fixed labels, so with five of them it sits at position 5
		// and results start at 6.
		categoryIndex = baseLabels.size();
		buildLabels();
	}

	private void buildLabels() {
		labels = new ArrayList<String>(baseLabels);
		// Mode 1 reads recent places and mode 2 reads recent routes. Any other mode leaves
		// searchResults null, so only the fixed labels are listed.
		switch (mode) {
			case 1:
				searchResults = UserSettings.getInstance().recentPlaces;
				break;
			case 2:
				searchResults = UserSettings.getInstance().recentRoutes;
				break;
		}
		if (searchResults != null && searchResults.size() > 0) {
			labels.add(context.getString(R.string.FAVOURITES_OLD_SEARCH_RESULTS));
			for (Enumeration<?> enumeration = searchResults.elements(); enumeration.hasMoreElements();) {
				// Each stored element is cast to Place and listed by its name.
				labels.add(((Place)enumeration.nextElement()).getName());
			}
			hasSearchResults = true;
		} else {
			hasSearchResults = false;
		}
	}

    @Override
	public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
	public final boolean isEnabled(int position) {
        // Only the header position is disabled; without results the list ends before that
        // position.
        return position != categoryIndex;
    }

    @Override
    public final int getCount() {
        return labels.size();
    }

    @Override
    public final Object getItem(int position) {
        return labels.get(position);
    }

    public final Place getSearchResult(int position) {
    	if (searchResults.size() > 0) {
			// The offset skips the fixed labels and the header: with categoryIndex 5, position 6
			// gives index 0 and position 8 gives index 2. Callers must pass a result position.
			int index = position - (categoryIndex + 1);
			return (Place)searchResults.get(index);
    	}
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
        if (convertView == null) {
        	if (position != categoryIndex) {
        		view = createItemView();
        	} else {
        		view = createCategoryView();
        	}
        } else {
        	// With results, a recycled view may have the other layout, so the holder's flag is
        	// checked and a fresh view is inflated when the kind differs. Without results there is
        	// no header, so any view can be reused.
        	if (hasSearchResults) {
        	SearchItemViewHolder holder = (SearchItemViewHolder)convertView.getTag();
        		if ((position != categoryIndex) && holder.isCategory) {
        			view = createItemView();
        		} else if (position == categoryIndex && !holder.isCategory) {
        			view = createCategoryView();
        		} else {
        			view = convertView;
        		}
        	} else {
        		view = convertView;
        	}
        }
        SearchItemViewHolder holder = (SearchItemViewHolder)view.getTag();
        if (!holder.isCategory) {
			// The arrow is hidden for position 0 and for stored results, and shown for positions 1
			// up to categoryIndex - 1.
			if ((position == 0) || (position > categoryIndex)) {
    			holder.arrow.setVisibility(View.INVISIBLE);
    		} else {
    			holder.arrow.setVisibility(View.VISIBLE);
    		}
        }
        holder.text.setText((String)getItem(position));
		return view;
	}

	private View createItemView() {
		View view = inflater.inflate(R.layout.composite_list_item_level_2_with_arrow_no_icon, null);
		SearchItemViewHolder holder = new SearchItemViewHolder();
        holder.text = (TextView)view.findViewById(R.id.text1);
        holder.arrow = (ImageView)view.findViewById(R.id.arrow1);
        view.setTag(holder);
        return view;
	}

	private View createCategoryView() {
		View view;
		view = inflater.inflate(R.layout.composite_list_category_1, null);
		SearchItemViewHolder holder = new SearchItemViewHolder();
        // The category layout uses the platform text1 id and sets no arrow, so getView skips the
        // arrow for headers.
        holder.text = (TextView)view.findViewById(android.R.id.text1);
        holder.isCategory = true;
        view.setTag(holder);
        return view;
	}

}

package se.pridatra.android.client.searchbar;

import java.util.ArrayList;
import java.util.List;

import android.database.AbstractCursor;

/**
 * The rows of one suggestion query. PoiProvider adds rows while it builds the answer; the
 * suggestion thread later inserts the server's suggestions among them.
 */
final class SuggestionCursor extends AbstractCursor {
	private final String[] columns;
	private final List<String[]> rows = new ArrayList<String[]>();

	SuggestionCursor(String[] columns) {
		this.columns = columns;
	}

	/** Adds a row at the end. */
	final void addRow(String[] row) {
		synchronized (rows) {
			rows.add(row);
		}
	}

	/** Inserts a row at position, or at the end when there are fewer rows. */
	final void insertRow(String[] row, int position) {
		synchronized (rows) {
			rows.add(Math.min(position, rows.size()), row);
		}
	}

	@Override
	public int getCount() {
		synchronized (rows) {
			return rows.size();
		}
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	public String getString(int column) {
		synchronized (rows) {
			return rows.get(getPosition())[column];
		}
	}

	@Override
	public short getShort(int column) {
		return Short.parseShort(getString(column));
	}

	@Override
	public int getInt(int column) {
		return Integer.parseInt(getString(column));
	}

	@Override
	public long getLong(int column) {
		return Long.parseLong(getString(column));
	}

	@Override
	public float getFloat(int column) {
		return Float.parseFloat(getString(column));
	}

	@Override
	public double getDouble(int column) {
		return Double.parseDouble(getString(column));
	}

	@Override
	public boolean isNull(int column) {
		return getString(column) == null;
	}
}

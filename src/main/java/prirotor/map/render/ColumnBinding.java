/*
 * Maps a value read from one column of a row to an object through an index table that falls back
 * to a default. bindColumn must run before getValue, since it sets the column index and the type
 * code that chooses how the value is read. When the type code is 12, setValueByKey can take the
 * table's constant names in place of numeric keys.
 */
package prirotor.map.render;

import prirotor.GeoCursor;
import prirotor.RouteException;
import prirotor.TypeDescriptor;

public final class ColumnBinding {
	private TypeDescriptor table;
	private Object defaultValue;
	private short columnIndex, columnType;
	private Object[] values;
	
	// Uses the row's value in the bound column as an index into the values table
	public final Object getValue(GeoCursor row) {

		int index = -1;
		
		// A type code not listed leaves the index at -1, so the default is returned.
		switch (columnType) {
			
			case 0:
				index = row.getByteAt(columnIndex);
			break;

			case 2:
				index = row.getShortAt(columnIndex);
			break;	
			
			case 4:
				index = row.getIntAt(columnIndex);
			break;
			
			case 12:
				index = row.getShortAt(columnIndex);
			break;	
		}
		
		// For example, with a table of length 4, a value of 7 or -1 yields the default.
		return index >= 0 && index < values.length  ? values[index] : defaultValue;
	}
	
	public ColumnBinding(Object defaultValue) {
		this.defaultValue = defaultValue;
		this.values = new Object[4];
		for (int i = 0; i < values.length; i++) 
			values[i] = defaultValue;
	}
	
	public final void bindColumn(TypeDescriptor table, String columnName) {
		this.columnIndex = table.indexOf(columnName);
		this.table = table.getMemberType(columnIndex);
		this.columnType = this.table.getSignatureCode();
	}
	
	/**
	 * Grows to index + 4: with length 4 and index 9, the new length is 13, slots 4..12 get the
	 * default and then slot 9 is set. A negative index throws.
	 */
	public final void setValueAt(int index, Object value) {
		if (index >= values.length) {
			Object[] extension = new Object[index + 4];
			System.arraycopy(values, 0, extension, 0, values.length);
			for (int i = values.length; i < extension.length; i++)
				extension[i] = defaultValue;
			values = extension;
		}
		values[index] = value;
	}
	
	/**
	 * Only null slots take the new default; slots that hold the old default keep it.
	 */
	public final void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		for (int i = 0; i < values.length; i++)
			if (values[i] == null) values[i] = defaultValue;
	}
	
	/**
	 * For type code 12, a key's position in the constant list is the index; other keys must start
	 * with a digit, so "3" maps to 3 and "abc" raises RouteException.
	 */
	public final void setValueByKey(String key, Object value) throws RouteException {
		int index = -1;
		if (columnType == 12) {
			for (short i = 0; i < table.getConstantCount(); i++) 
				if (table.getConstant(i).equals(key)) {
					index = i;
					break;
				}
		}
		if (index < 0) {
			if (key.length() == 0 || key.charAt(0) < '0' || key.charAt(0) > '9')
				throw new RouteException("Invalid key: " + key);
			index = Integer.parseInt(key);
		}
		setValueAt(index, value);
	}
}

package se.pridatra.gps;

import java.io.IOException;
import java.util.Hashtable;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Utils;

public final class ConfigProperties
{
	private Hashtable values;


	/**
	 * A read failure leaves an empty table, so all getters return their defaults instead of
	 * failing.
	 */
	public ConfigProperties(CountingDataInputStream source)
	{
		try
		{
			values = Utils.parseProperties(source);
		}
		catch(IOException ex)
		{
			AppServices.logger.logError("Error while reading properties: ", ex);
			values = new Hashtable();
		}
	}

	 /**
     * returns the String value of the property passed in (will
     * return an empty string if there is no such property).
     * @param property - the property key
     **/
    public final String getString(String property)
    {
		final Object value = values.get(property);
    	if(value == null) return "";
    	// Values are assumed to be strings; any other type throws ClassCastException.
    	return (String)value;
    }


    /**
     * returns an int of the property passed in (will
     * return 0 if there is no such property or it is empty).
     * @param property - the property key
     **/
    public final int getInt(String property)
    {
		final String val = this.getString(property);
		// A non-numeric value throws NumberFormatException; only a missing or empty value yields
		// 0.
		return (val.length() > 0) ? Integer.parseInt(val) : 0;
    }

    /**
     * returns true only if the property passed in is "true".
     * @param property - the property key
     **/
    public final boolean getBoolean(String property)
    {
    	return "true".equals(getString(property));
    }
}

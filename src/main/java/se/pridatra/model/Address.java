/*
 * Holds a postal address as seven optional strings and moves it through two wire layouts. The flat
 * layout is seven strings in the order country code, region, city, district, postal code, street,
 * house number; the stream constructor reads it and writeStrings writes it. The flagged layout
 * puts a presence boolean before each field, in another order, and is used by read and write. The
 * display helpers look the country code up in Catalog to decide how street, house number, postal
 * code and region are arranged.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.core.request.ProtocolWriter;
import se.pridatra.core.model.io.Streamable;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Joiner;
import se.pridatra.util.Utils;

public class Address implements Streamable {
	private String countryCode = null, region = null, city = null, district = null;
	private String postalCode = null, street = null, houseNumber = null;
	
	public Address() {
	}

	/**
	 * Consumes exactly seven strings, so the stream must be positioned at an address written by
	 * writeStrings; empty strings become null.
	 */
	public Address(CountingDataInputStream p_in) {
		countryCode = nullIfEmpty(p_in.readString());
		region = nullIfEmpty(p_in.readString());
		city = nullIfEmpty(p_in.readString());
		district = nullIfEmpty(p_in.readString());
		postalCode = nullIfEmpty(p_in.readString());
		street = nullIfEmpty(p_in.readString());
		houseNumber = nullIfEmpty(p_in.readString());
	}

	@Override
	public final Streamable read(CountingDataInputStream in) {
		// Discards the leading byte that write always sets to 0; reading it keeps the stream
		// aligned.
		in.readByte();
		// A string follows a flag only when the flag is true. A false flag leaves that field as it
		// was, and strings read here are stored as they come, without turning "" into null.
		if(in.readBoolean())
			city = in.readString();
		if(in.readBoolean())
			district = in.readString();
		if(in.readBoolean())
			countryCode = in.readString();
		if(in.readBoolean())
			postalCode = in.readString();
		if(in.readBoolean())
			region = in.readString();
		if(in.readBoolean())
			street = in.readString();
		if(in.readBoolean()) {
			houseNumber = in.readString();
		}
		return this;
	}

	@Override
	public final void write(ProtocolWriter out) throws IOException {
		// The field order and the leading byte must match read; null and empty values both go out
		// as a false flag.
		out.writeByte(0);
		if(city != null && city.length()>0) {
			out.writeBoolean(true);
			out.writeString(city);
		} else
			out.writeBoolean(false);
		if(district != null && district.length()>0) {
			out.writeBoolean(true);
			out.writeString(district);
		} else
			out.writeBoolean(false);
		if(countryCode != null && countryCode.length()>0) {
			out.writeBoolean(true);
			out.writeString(countryCode);
		} else
			out.writeBoolean(false);
		if(postalCode != null && postalCode.length()>0) {
			out.writeBoolean(true);
			out.writeString(postalCode);
		} else
			out.writeBoolean(false);
		if(region != null && region.length()>0) {
			out.writeBoolean(true);
			out.writeString(region);
		} else
			out.writeBoolean(false);
		if(street != null && street.length()>0) {
			out.writeBoolean(true);
			out.writeString(street);
		} else
			out.writeBoolean(false);
		if(houseNumber != null && houseNumber.length()>0) {
			out.writeBoolean(true);
			out.writeString(houseNumber);
		} else
			out.writeBoolean(false);
	}
		
	public final String getCountryCode() {
		return countryCode;
	}

	public final void setCountryCode(String countryCode) {
		this.countryCode = nullIfEmpty(countryCode);
	}

	public final String getRegion() {
		return region;
	}

	public final void setRegion(String region) {
		this.region = nullIfEmpty(region);
	}

	public final String getCity() {
		return city;
	}

	public final void setCity(String city) {
		this.city = nullIfEmpty(city);
	}

	public final String getDistrict() {
		return district;
	}

	public final void setDistrict(String district) {
		this.district = nullIfEmpty(district);
	}

	public final String getPostalCode() {
		return postalCode;
	}

	public final void setPostalCode(String postalCode) {
		this.postalCode = nullIfEmpty(postalCode);
	}

	public final String getStreet() {
		return street;
	}

	public final void setStreet(String street) {
		this.street = nullIfEmpty(street);
	}

	public final String getHouseNumber() {
		return houseNumber;
	}

	public final void setHouseNumber(String houseNumber) {
		this.houseNumber = nullIfEmpty(houseNumber);
	}

	private static String nullIfEmpty(String s) {
		return s==null || s.length()==0 ? null : s;
	}

	private static String nullToEmpty(String s) {
		return s==null ? "" : s;
	}

	/**
	 * Writes the fields in the order the stream constructor reads them; fields without a value are
	 * passed as null.
	 */
	public final void writeStrings(ProtocolWriter p_out)
		throws IOException {
		p_out.writeString(countryCode);
		p_out.writeString(region);
		p_out.writeString(city);
		p_out.writeString(district);
		p_out.writeString(postalCode);
		p_out.writeString(street);
		p_out.writeString(houseNumber);
	}

	/**
	 * Returns "" for an unknown or missing code, but logs an error only when a non-empty code has
	 * no catalog entry.
	 */
	public final String getCountryName() {
		Catalog c = Catalog.find(countryCode);
		if(c==null) {
			if(countryCode != null && !countryCode.equals(""))
				AppServices.logger.logError("getCountryName " + countryCode, null);
			return "";
		}
		return c.label;
	}

	/**
	 * Joins street and house number with a space; countries whose catalog entry sets sticky (bit 4)
	 * put the number first, for example "12 Main St" instead of "Main St 12".
	 */
	private String getStreetLine() {
		Catalog c = Catalog.find(countryCode);
		Joiner j = new Joiner(" ");
		if(c == null || !c.sticky) {
			j.append(street);
			j.append(houseNumber);
		} else {
			j.append(houseNumber);
			j.append(street);
		}
		return j.toString();
	}
	
	/**
	 * Joins the city and the street line with ", ". When the street line is empty it uses the
	 * district instead, and it leaves out a second part equal to the city. For example, city
	 * "Lund" with an empty street line and district "Norr" gives "Lund, Norr".
	 */
	public final String getCityLine() {
		Joiner j = new Joiner(", ");
		j.append(city);
		// This local shadows the street field, which is why the condition below uses this.street.
		String street = getStreetLine();
		if(this.street != null || district != null) {
			if(street.length()<=0)
				street = district;
			if(!street.equals(city))
				j.append(street);
		}
		return j.toString();
	}

	/**
	 * Below 1310.72 pixels per longitude degree, or without a street, the label is the city, else
	 * the region, else "". Otherwise it is the street line plus ", city" when a city is known, for
	 * example "Storgatan 5, Lund" at 2000.
	 */
	public final String getLabelForZoom(float pixPerLon) {
		String label = "";
		if(pixPerLon<1310.72F || street==null) {
			if(city != null)
				label = city;
			else if(region != null)
				label = region;
		} else {
			label = getStreetLine();
			if(city != null)
				label += ", " + city;
		}
		return label;
	}
    
    /**
     * Compares all seven fields null-safely; anything that is not an Address, null included, is
     * unequal.
     */
    public boolean equals(Object obj) {
        boolean b = false;
        if (obj instanceof Address) {
            Address a = (Address)obj;
            b =
            	Utils.equalsNullSafe(a.countryCode, countryCode)
				&& Utils.equalsNullSafe(a.region, region)
                && Utils.equalsNullSafe(a.city, city)
                && Utils.equalsNullSafe(a.district, district)
                && Utils.equalsNullSafe(a.postalCode, postalCode)
                && Utils.equalsNullSafe(a.street, street)
				&& Utils.equalsNullSafe(a.houseNumber, houseNumber);
        }
        return b;
    }
    
    /**
     * A constant hash stays consistent with equals for any field values.
     */
    public int hashCode() {
        return 42;
    }

	/**
	 * A field passes when it is null, or when it has no '*' or '?' and is at most 200 characters
	 * long (20 for the house number). For example, house number "12A" passes and "12*" fails.
	 */
	public final boolean isWithinLimits() {
		return fitsLimit(countryCode, 200) && fitsLimit(region, 200) && fitsLimit(city, 200)
			&& fitsLimit(district, 200) && fitsLimit(postalCode, 200) && fitsLimit(street, 200)
			&& fitsLimit(houseNumber, 20);
	}

	private static boolean fitsLimit(String s, int limit) {
		return s==null || s.indexOf("*")==-1 && s.indexOf("?")==-1 && s.length() <= limit;
	}

	public String toString() {
		return countryCode + " " + region + " " + city + " " + district + " " + postalCode + " " + street + " " + houseNumber;
	}

	/**
	 * Builds lines for the street line, the district in parentheses, the postal line, the region
	 * and the country (catalog label, else the raw code), then cuts the last newline. For example,
	 * street "Storgatan", number "5", postal code "22100", city "Lund" and code "XX" with no
	 * catalog entry give "Storgatan 5\n22100 Lund\nXX".
	 */
	public final String toDisplayString() {
		StringBuffer sb = new StringBuffer();
		Catalog c = Catalog.find(countryCode);
		String street = getStreetLine();
		if(street.length()>0) {
			sb.append(street);
			sb.append('\n');
		}
		// Skips the district when it repeats the city or is exactly "-".
		if(district != null && !district.equals(city) && !district.equals("-")) {
			sb.append("(" + district + ")");
			sb.append('\n');
		}
		String postal;
		// A catalog entry with readOnly set puts the city before the postal code; trim drops the
		// space left by a missing part.
		if(c!=null && c.readOnly)
			postal = (nullToEmpty(city) + " " + nullToEmpty(postalCode)).trim();
		else
			postal = (nullToEmpty(postalCode) + " " + nullToEmpty(city)).trim();
		if(postal.length()>0) {
			sb.append(postal);
			sb.append('\n');
		}
		// The region is left out for countries whose catalog entry sets archived (bit 16), and when it
		// equals the city.
		if((c==null || !c.archived) && region != null && !region.equals(city)) {
			sb.append(region);
			sb.append('\n');
		}
		if(c!=null) {
			sb.append(c.label);
			sb.append('\n');
		} else if(countryCode != null) {
			sb.append(countryCode);
			sb.append('\n');
		}
		if(sb.length()>1)
			sb.setLength(sb.length()-1);
		return sb.toString();
	}
}

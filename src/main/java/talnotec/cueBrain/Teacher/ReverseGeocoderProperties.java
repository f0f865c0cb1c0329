/*
 * Holds a location's latitude, longitude and place names as string properties inherited from
 * Properties, all under fixed keys. prepareForPosting rewrites a properties copy into geocode
 * query parameters. It folds latitude and longitude into one "latlng" value and adds language,
 * output format and sensor flags. extractFromLines scans a line-per-tag XML response and fills the
 * country, administrative area and locality keys. getFriendlyLocation joins those keys into a
 * comma-separated place name.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.CueBrain;
import talnotec.cueBrain.UnusedFull;
import talnotec.cueBrain.Utility.DialogUtility;
import talnotec.cueBrainDebug.UnusedDebug;
import talnotec.cueBrainLite.Unused;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

public class ReverseGeocoderProperties
	  extends Properties
{
	private static final UnusedDebug
	m_unusedDebug = null;
	private static final UnusedFull
	m_unusedFull = null;
	private static final Unused
	m_unused = null;
	
	/**
	 * Endpoint that ReverseGeocoderServiceThread posts the prepared properties to; the response is
	 * parsed by extractFromLines.
	 */
	public static final String ABSURL_GOOGLE_MAPS_GEO = "http://maps.googleapis.com/maps/api/geocode/xml";
	
	public ReverseGeocoderProperties(Context context)
	{
		super();
		
		m_context = context;
	}

	/**
	 * Used only to show the debug exception dialog when parsing fails.
	 */
	protected Context m_context = null;
	
	public double getLatitude() {
		return getPropertyAsDouble("latitude");
	}
	public void setLatitude(double value) {
		setPropertyDouble("latitude", value);
	}
	public double getLongitude() {
		return getPropertyAsDouble("longitude");
	}
	public void setLongitude(double value) {
		setPropertyDouble("longitude", value);
	}
	public String getCountry() {
		return getProperty("location_country");
	}
	public void setCountry(String value) {
		setProperty("location_country", value);
	}
	public String getAdminArea() {
		return getProperty("location_admin_area");
	}
	public void setAdminArea(String value) {
		setProperty("location_admin_area", value);
	}
	public String getLocality() {
		return getProperty("location_locality");
	}
	public void setLocality(String value) {
		setProperty("location_locality", value);
	}
	
	/**
	 * Builds the name from the most specific part to the least. For example, country "Japan",
	 * admin area "Tokyo" and locality "Shibuya" give "Shibuya, Tokyo, Japan" when verbose and
	 * "Shibuya, Japan" when brief. With no country the result is "" even if the other parts are
	 * set.
	 */
	public String getFriendlyLocation(boolean verbose)
	{
		String friendlyLocation = "";

		String country = getCountry();
		if (country != null && country.length() > 0)
		{
			friendlyLocation = country;
			
			String locality = getLocality();
			
			if (verbose)
			{
				String adminArea = getAdminArea();
				if (adminArea != null && adminArea.length() > 0)
				{
					// Skips an admin area equal to the locality, so "Tokyo", "Tokyo", "Japan"
					// gives "Tokyo, Japan" rather than "Tokyo, Tokyo, Japan".
					if (locality == null || !locality.equals(adminArea))
					{
						friendlyLocation = adminArea + ", " + friendlyLocation;
					}
				}
			}

			if (locality != null && locality.length() > 0)
			{
				friendlyLocation = locality + ", " + friendlyLocation;
			}
		}
		
		return friendlyLocation;
	}
	
	@Override
	protected void prepareForPosting(Properties properties) {
		
		super.prepareForPosting(properties);
		
		// Joins the two values as "lat,lon" under the single "latlng" key the query uses. The
		// separate keys are then blanked so they are not sent with those names.
		String latLonString = "";
		latLonString += properties.getProperty("latitude");
		latLonString += ",";
		latLonString += properties.getProperty("longitude");
		properties.setProperty("latlng", latLonString);
		
		properties.setProperty("longitude", "");
		properties.setProperty("latitude", "");

		String languageCode = CueBrain.getCurrentLanguageCode();
		// Underscores become hyphens, so a code such as "pt_BR" is sent as "pt-BR".
		languageCode = languageCode.replace("_", "-");
		properties.setProperty("language", languageCode);
		properties.setProperty("output", "xml");
		properties.setProperty("oe", "utf8");
		properties.setPropertyBool("sensor", true);
	}

	public void extractFromThread(DatabaseThread thread) {
		
		LinkedList<String> lines = thread.getLoadedLines();
		extractFromLines(lines);
	}

	public void extractFromLines(LinkedList<String> lines) {
		/**
		 * Reads the long_name of the country, administrative area and
		 * locality address components from a Google Maps geocode XML
		 * response, one tag per line.
		 */
		try
		{
			// Matching is on whole trimmed lines, so each tag must sit on a line of its own. The
			// loop ends early once all three parts have been found.
			if (lines != null)
			{
				boolean inAddressComponent = false;
				String currentAddressType = "";
				String currentName = "";
				
				boolean gotCountry = false;
				boolean gotAdminArea = false;
				boolean gotLocality = false;
				
				boolean doneParsing = false;
	
				Iterator<String> it = lines.iterator();
				while (!doneParsing
					&&
					it.hasNext()
					&&
					(!gotCountry || !gotAdminArea || !gotLocality))
				{
					String line = it.next();
					line = line.trim();
					
					// Each new component starts with an empty type and name, so values never leak
					// from the previous component.
					if (!inAddressComponent && line.equals("<address_component>"))
					{
						inAddressComponent = true;
						currentAddressType = "";
						currentName = "";
					}
					else if (inAddressComponent && line.equals("</address_component>"))
					{
						// Stores the component, then marks its part as found only if a name was
						// read. A component with a type but no name leaves that part open for a
						// later component.
						setCurrentPropertyIfAppropriate(currentAddressType, currentName);
						if (currentName.length() > 0)
						{
							gotCountry |= currentAddressType.equals("location_country");
							gotAdminArea |= currentAddressType.equals("location_admin_area");
							gotLocality |= currentAddressType.equals("location_locality");
						}
						inAddressComponent = false; // Could technically optimize to only set this if we hit an end address_component tag without getting both the address type and name
					}
					
					if (inAddressComponent)
					{
						String value = getPropertyFromXml("<type>", line);
						if (value.length() > 0)
						{
							// Any administrative_area level or a sublocality counts as the admin
							// area. Once a part is found, a later component of the same kind maps
							// to "", so its name is not stored and the first match wins.
							if (value.equals("sublocality") || value.startsWith("administrative_area"))
							{
								if (gotAdminArea)
								{
									currentAddressType = "";
								}
								else			
								{
									currentAddressType = "location_admin_area";
								}
							}
							else if (value.equals("country"))
							{
								if (gotCountry)
								{
									currentAddressType = "";
								}
								else			
								{
									currentAddressType = "location_country";
								}
							}
							else if (value.equals("city") || value.equals("locality"))
							{
								if (gotLocality)
								{
									currentAddressType = "";
								}
								else
								{
									currentAddressType = "location_locality";
								}
							}
						}
						
						value = getPropertyFromXml("<long_name>", line);
						if (value.length() > 0)
						{
							currentName = value;
						}
					}
				}
				
				// Stores a component that was still open when the lines ran out.
				setCurrentPropertyIfAppropriate(currentAddressType, currentName);
			}
		}
		catch (Exception e)
		{
			// Parts already stored before the exception stay set.
			DialogUtility.showExceptionDialogIfDebug(m_context, e);
		}
	}
	/**
	 * Writes only when both the key and the name are non-empty, so an earlier value is never
	 * overwritten with an empty one.
	 */
	private void setCurrentPropertyIfAppropriate(String currentAddressType, String currentName)
	{
		if (currentAddressType != null && currentAddressType.length() > 0)
		{
			if (currentName != null && currentName.length() > 0)
			{
				setProperty(currentAddressType, currentName);
			}
		}
	}
}

/*
 * Holds the metadata written at the head of a cache file: a friendly name, an optional friendly
 * path and an optional language code. writeTo emits a version int followed by those three values,
 * and readFrom consumes them in the same order. The nullable pair goes through StreamUtility's
 * nullable helpers, so they must be read back with the matching helper. The setters normalise
 * input so the name is never null, while the path and language code may be null.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.StreamUtility;
import talnotec.cueBrain.Utility.StringEx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// ----------------------------------------------------------------------------
//	SAVE FORMAT
//	int		version
//	Object	friendlyName
//	nullable Object	friendlyPath
//	nullable Object	languageCode
//
public class CacheHeader {
	//--------------------------------------------------------------------------
	
	private static final int	VERSION_PRIMITIVE = 0;
	private static final int	VERSION_CURRENT = 1;

	private String m_languageCode	=null;
	private String	m_friendlyName	="";
	private Filename	m_friendlyPath	=null;

	// ------------------------------------------------------------------------
	public void readFrom(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
		m_friendlyName	="";

		int version	= stream.readInt();

		// A version newer than VERSION_CURRENT (1) can't be parsed, so reading stops with an
		// IOException; for example, version 2 throws here.
		if(version > VERSION_CURRENT) {
			String message = StringEx.format("Unknown cache version %d", version);
			throw new IOException(message);
			}

		// Version 0 stores nothing after the version int, so the name stays empty.
		if(	version == VERSION_PRIMITIVE)
			{}

		else if(version >= VERSION_CURRENT) {
			
			// The field order must match writeTo exactly: name, then path, then language code.
			m_friendlyName	= (String) stream.readObject();
			m_friendlyPath	= (Filename) StreamUtility.readNullableObject(stream);
			m_languageCode	= (String) StreamUtility.readNullableObject(stream);

			}
		}
	
	// ------------------------------------------------------------------------
	public void writeTo(ObjectOutputStream stream) throws IOException {

		stream.writeInt(VERSION_CURRENT);

		stream.writeObject(m_friendlyName);
		StreamUtility.writeNullableObject(stream, m_friendlyPath);
		StreamUtility.writeNullableObject(stream, m_languageCode);
	}
	
	// ------------------------------------------------------------------------
	public String getFriendlyName() {
		return m_friendlyName;
	}
	
	// ------------------------------------------------------------------------
	public void setFriendlyName(String name) {
		// Null becomes an empty string, so getFriendlyName never returns null.
		m_friendlyName = (name == null ? "" : name);
	}
	
	// ------------------------------------------------------------------------
	public boolean hasFriendlyPath() {
		boolean has = false;
		// An empty path string counts as having no path.
		if(		m_friendlyPath != null
			&&	m_friendlyPath.toString().length() >0)
			has = true;
		return has;
	}
	
	// ------------------------------------------------------------------------
	public Filename getFriendlyPath() {
		return	(m_friendlyPath != null
				? new Filename(m_friendlyPath)
				: null);
	}
	
	// ------------------------------------------------------------------------
	public void setFriendlyPath(Filename friendlyPath) {
		if( friendlyPath == null) 
			m_friendlyPath = null;
		else
			m_friendlyPath = new Filename(friendlyPath);
	}
	
	// ------------------------------------------------------------------------
	public void setLanguageCode(String code) {
		if(StringEx.IsEmpty(code)) {
			m_languageCode = null;
		} else {
			// The code is stored trimmed, while input that StringEx.IsEmpty rejects is kept as
			// null, so getLanguageCode can return null.
			m_languageCode = new String(code);
			m_languageCode = m_languageCode.trim();
		}
	}

	// ------------------------------------------------------------------------
	public String getLanguageCode() {
		String returnValue = null;
		if(m_languageCode != null) {
			returnValue = new String(m_languageCode);
		}
		return returnValue;
	}

	// ------------------------------------------------------------------------
}
// ----------------------------------------------------------------------------

/*
 * Opens a cache file by name and parses just its leading CacheHeader through buffered object
 * streams, returning null instead of throwing when anything fails.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;

//-----------------------------------------------------------------------------
public class CacheHeaderReader implements ICacheHeaderReader {
	// ------------------------------------------------------------------------
	public CacheHeaderReader() {
	}

	// ------------------------------------------------------------------------
	@Override
	public CacheHeader readCacheHeader(Filename newLeafFullFilename) {
		CacheHeader header;
		// try-with-resources closes the file stream on both the success and failure paths.
		try (InputStream rawInputStream = new FileInputStream(newLeafFullFilename.toString())) {
			BufferedInputStream		bis = new BufferedInputStream(rawInputStream);
			ObjectInputStream	stream = new ObjectInputStream(bis);
			
			header = new CacheHeader();
			header.readFrom(stream);
			} catch(Exception e) {
				header = null;	
		}
		return header;
	}
	
	// ------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------

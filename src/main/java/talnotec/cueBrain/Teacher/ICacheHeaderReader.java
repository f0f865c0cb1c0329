/*
 * Reads the cache header stored for a given file name.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;

public interface ICacheHeaderReader {
	CacheHeader readCacheHeader(Filename filename);
}

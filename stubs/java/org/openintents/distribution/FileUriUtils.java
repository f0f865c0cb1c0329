// Stand-in for FileUriUtils of the OpenIntents distribution library: the file of a file:// Uri.
package org.openintents.distribution;

import android.net.Uri;

import java.io.File;

public class FileUriUtils {

	public static File getFile(Uri uri) {
		return new File(uri.getPath());
	}
}

package talnotec.cueBrain.Utility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for stream fields that may be null.
 */
public class StreamUtility {

	// writes a presence flag first so that null objects can be read back
	public static void writeNullableObject(ObjectOutputStream stream, Object object) throws IOException {
		stream.writeBoolean(object != null);
		if (object != null) {
			stream.writeObject(object);
		}
	}

	/**
	 * Must be read in the same order the writer used: the presence flag, then the object only if
	 * the flag was true.
	 */
	public static Object readNullableObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		boolean hasData = stream.readBoolean();
		if (hasData) {
			return stream.readObject();
		} else {
			return null;
		}
	}
}

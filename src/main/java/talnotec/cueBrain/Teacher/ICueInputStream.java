/*
 * Adds getting and setting of CueStreamProperties to the text input stream contract.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.ITextInputStream;

public interface ICueInputStream extends ITextInputStream {
	public CueStreamProperties GetProperties();
	public void SetProperties(CueStreamProperties properties);
}

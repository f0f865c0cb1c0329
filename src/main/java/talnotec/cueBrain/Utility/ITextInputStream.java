/*
 * Line reader contract: next line, end check, and closing the source.
 */
package talnotec.cueBrain.Utility;

public interface ITextInputStream {
	public String ReadNextLine();
	public boolean AtEnd();
	public void Close();
}

/*
 * Walks a folder's entries one by one, reporting each name and whether it is a folder or readable.
 */
package talnotec.cueBrain.Teacher;

public interface IPickLeafFileIterator
{
	public void begin(String folderPath);

	public void clear();

	public boolean eof();
	public void next();

	public String getCurrentName();

	public boolean isCurrentFileAFolder();
	public boolean isCurrentFileReadable();
}

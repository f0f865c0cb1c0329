/*
 * In-memory line queue: lines come back in insertion order, a null line is stored as an empty one,
 * and reading past the end returns an empty string.
 */
package talnotec.cueBrain.Utility;

import java.util.LinkedList;

public class MemTextInputStream implements ITextInputStream {
	private LinkedList<String> m_lines = new LinkedList<String>();

	public void AddLine(String line) {
		m_lines.add(line == null ? "" : line);
	}

	@Override
	public String ReadNextLine() {
		return AtEnd() ? "" : m_lines.removeFirst();
	}

	@Override
	public boolean AtEnd() {
		return m_lines.isEmpty();
	}

	@Override
	public void Close() {
		m_lines.clear();
	}

}

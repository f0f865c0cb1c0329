/*
 * Walks the entries of one folder on disk. begin lists the folder, eof and next step through the
 * entries, and the other methods describe the entry at the current position. Call begin first;
 * before that, or when the path is null or cannot be listed, eof is true, the queries return false
 * and the name is empty.
 */
package talnotec.cueBrain.Teacher;

import java.io.File;

public class PickLeafFileIterator implements IPickLeafFileIterator {
    private File[] m_files = null;
    private int m_currentFileIndex = -1;

    @Override
    public void begin(String path) {

        clear();

        if (path != null) {
            File thisFolder = new File(path.toString());
            // listFiles returns null when the path is not a listable folder, which leaves the
            // iterator at eof. Entries come in listFiles order and are not sorted here.
            m_files = thisFolder.listFiles();
            if (m_files != null) {
                m_currentFileIndex = 0;
            }
        }
    }

    @Override
    public void clear() {
        m_currentFileIndex = -1;
        m_files = null;
    }
    
    @Override
    public boolean eof() {
        boolean endOfItAll = true;

        // An empty folder gives index 0 and length 0, so eof is true at once.
        if (m_files != null && m_currentFileIndex < m_files.length) {
            endOfItAll = false;
        }
        
        return endOfItAll;
    }
    
    @Override
    public void next() {
        if (!eof()) {
            m_currentFileIndex++;
        }
    }
    
    @Override
    public boolean isCurrentFileReadable() {
        boolean is = false;
        
        if (!eof()) {        
            File thisFile = m_files[m_currentFileIndex];
            if (thisFile.canRead()) {
                is = true;
            }
        }
        
        return is;
    }
    
    @Override
    public boolean isCurrentFileAFolder() {
        boolean is = false;
        
        if (!eof()) {        
            File thisFile = m_files[m_currentFileIndex];
            if (thisFile.isDirectory()) {
                is = true;
            }
        }
        
        return is;
    }
    
    @Override
    public String getCurrentName() {
        String name = ""; // Never null, even at eof.
        
        if (!eof()) {
            File thisFile = m_files[m_currentFileIndex];
            name = thisFile.getName();
        }
        
        return name;
    }    
}

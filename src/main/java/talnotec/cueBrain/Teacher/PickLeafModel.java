/*
 * Holds the leaves of one folder listing in insertion order, along with a copy of the parent leaf,
 * a display path and two UI flags. Each added leaf is also indexed by its load key with the invert
 * prefix removed, so a lookup finds the same leaf for either form of the key. The index is
 * transient, and the custom readObject rebuilds it from the list after deserialization.
 */
package talnotec.cueBrain.Teacher;

import talnotec.cueBrain.Utility.Filename;
import talnotec.cueBrain.Utility.StreamUtility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This is a list of PickLeaf
 * entries of a folder of cue cards, together with their parent leaf.
 */
public class PickLeafModel implements Serializable {
    /**
     * Changing this value makes previously serialized models unreadable.
     */
    private static final long serialVersionUID = 4153996594108460679L;
    private boolean m_shouldJustShowPurchaseDialog = false;
    private boolean m_shouldOpenLitePreview = false;
    private LinkedList<PickLeaf> m_data = new LinkedList<PickLeaf>();
    /**
     * Rebuilt in readObject, because deserialization does not run this initializer and leaves the
     * field null.
     */
    private transient HashMap<String, PickLeaf> m_leavesByLoadKeys = new HashMap<String, PickLeaf>();
    private PickLeaf m_parentLeaf = null;
    
    private Filename m_friendlyPath = null; 

    public PickLeafModel(PickLeaf parentLeaf) {
        if (parentLeaf != null) {
            m_parentLeaf = new PickLeaf(parentLeaf);
        }
    }
    
    public boolean shouldJustShowPurchaseDialog() {
        return m_shouldJustShowPurchaseDialog;
    }
    
    public void setShouldJustShowPurchaseDialog(boolean shouldJustShowPurchaseDialog) {
        m_shouldJustShowPurchaseDialog = shouldJustShowPurchaseDialog;
    }

    public boolean shouldOpenLitePreview() {
        return m_shouldOpenLitePreview;
    }
    
    public void setShouldOpenLitePreview(boolean shouldOpenLitePreview) {
        m_shouldOpenLitePreview = shouldOpenLitePreview;
    }

    public Filename getFriendlyPath() {
        return m_friendlyPath;
    }
    
    public void setFriendlyPath(Filename friendlyPath) {
        m_friendlyPath = friendlyPath;
    }

    public int getCount() {
        return m_data.size();
    }

    /**
     * True when at least one non-null leaf has a type other than None, so a model holding only the
     * empty-folder message leaf counts as not populated.
     */
    public boolean isPopulated() {
        boolean populated = false;
        
        Iterator<PickLeaf> it = m_data.iterator();
        while (it.hasNext()) {
            PickLeaf leaf = it.next();
            if (leaf != null && leaf.GetType() != PickLeaf.Type.None) {
                populated = true;
                break;
            }
        }
        
        return populated;
    }
    
    public PickLeaf getParentLeaf() {
        PickLeaf leaf = null;
        if (m_parentLeaf != null) {
            leaf = new PickLeaf(m_parentLeaf);
        }
        return leaf;
    }
    
    /**
     * Returns the stored leaf itself, not a copy. An index outside 0 to getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public PickLeaf getLeaf(int index) {
        return m_data.get(index);
    }

    /**
     * The key is normalized the same way as in registerLeafInHash. Returns null when the model is
     * empty or the key is unknown.
     */
    public PickLeaf getLeafByLoadKey(String loadKeyString) {
        PickLeaf leaf = null;
        if (!m_data.isEmpty()) {

            String inverseFreeLoadKey = LoadKey.getLoadKeyStringWithoutInvertPrefix(loadKeyString);
            leaf = m_leavesByLoadKeys.get(inverseFreeLoadKey);
        }
        return leaf;
    }
    
    /**
     * Null leaves go into the list but not into the index. A leaf whose normalized key matches an
     * earlier one replaces it in the index, while both stay in the list.
     */
    public void add(PickLeaf leaf) {
        m_data.addLast(leaf);
        registerLeafInHash(leaf);
    }

    /**
     * Fields are written in a fixed order that readObject must read back in the same order; the
     * index is not written.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.writeObject(m_data);
        StreamUtility.writeNullableObject(s, m_parentLeaf);
        StreamUtility.writeNullableObject(s, m_friendlyPath);
        s.writeBoolean(m_shouldJustShowPurchaseDialog);
        s.writeBoolean(m_shouldOpenLitePreview);
    }
        
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        m_data = (LinkedList<PickLeaf>)s.readObject();
        m_parentLeaf = (PickLeaf)StreamUtility.readNullableObject(s);
        m_friendlyPath = (Filename)StreamUtility.readNullableObject(s);
        m_shouldJustShowPurchaseDialog = s.readBoolean();
        m_shouldOpenLitePreview = s.readBoolean();
        recreateLeavesByLoadKeys();
    }

    private void recreateLeavesByLoadKeys() {
        
        if (m_leavesByLoadKeys == null) {
            m_leavesByLoadKeys = new HashMap<String, PickLeaf>();
        } else {
            m_leavesByLoadKeys.clear();
        }

        if (m_data != null) {
        Iterator<PickLeaf> it = m_data.iterator();
            while (it.hasNext()) {
                PickLeaf thisLeaf = it.next();
                if (thisLeaf != null) {
                    registerLeafInHash(thisLeaf);
                }
            }
        }   
    }

    /**
     * The normalized key stored here is what getLeafByLoadKey looks up.
     */
    private void registerLeafInHash(PickLeaf leaf) {
        if (leaf != null) {
            String loadKeyString = leaf.getLoadKeyString();
            loadKeyString = LoadKey.getLoadKeyStringWithoutInvertPrefix(loadKeyString);            
            m_leavesByLoadKeys.put(loadKeyString, leaf);
        }
    }
}

/*
 * Callbacks for when a pick leaf is shown, along with the previous leaf, and for a click on a leaf
 * at an index.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.PickLeaf;

public interface IPickLeafListener {
    void onLeafDisplayed(PickLeaf inLeaf, PickLeaf inPreviousLeaf);
    boolean onLeafClicked(PickLeaf inLeaf, int inIndex, boolean inLongClick);
}

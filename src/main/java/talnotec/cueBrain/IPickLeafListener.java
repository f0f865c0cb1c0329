package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.PickLeaf;

public interface IPickLeafListener {
    void onLeafDisplayed(PickLeaf inLeaf, PickLeaf inLeafAbove);
    boolean onLeafClicked(PickLeaf inLeaf, int inTouchType, boolean inShowPopupDialog);
}

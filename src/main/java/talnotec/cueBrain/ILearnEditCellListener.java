/*
 * Lets edit cells fetch focus data and choose the cell selected next.
 */
package talnotec.cueBrain;

public interface ILearnEditCellListener {
	LearnEditFocusData getFocusData();
	LearnEditFocusData onCurrentItemChangedSoGimmeFocusData();
	void setNewCellToSelectIndex(int inIndex);
}

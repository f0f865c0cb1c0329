/*
 * Builds a PickLeafModel from a PickLeaf, with cancellation and a later check of whether it
 * happened.
 */
package talnotec.cueBrain.Teacher;

import android.content.Context;

public interface IPickLeafModelAssembler
{
	public void cancel();

	public PickLeafModel createModel(Context context, PickLeaf pickLeaf);

	public boolean wasCanceled();
}

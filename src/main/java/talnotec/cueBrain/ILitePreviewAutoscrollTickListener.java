/*
 * Called when the lite preview autoscroll reaches its target current item.
 */
package talnotec.cueBrain;

public interface ILitePreviewAutoscrollTickListener {
	void onLitePreviewAutoscrolledToSelectedItem(int inTargetCurrentItem);
}

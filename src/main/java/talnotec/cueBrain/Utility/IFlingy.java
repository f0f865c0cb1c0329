package talnotec.cueBrain.Utility;

// implement this in a view to be registered with the FlingyActivity whose swipe listener it uses.
public interface IFlingy {
	/**
	 * Called by registerWithFlingyTouchListener after the view's touch listener has been set.
	 */
	public void registerWithFlingyActivity(FlingyActivity activity);
}

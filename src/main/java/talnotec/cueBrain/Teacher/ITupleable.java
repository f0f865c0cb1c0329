package talnotec.cueBrain.Teacher;

public interface ITupleable
{
	/**
	 * Sets this object from the tuple.
	 *
	 * Returns true if successful
	 */
	public boolean setFromTuple(String tuple);
	
	public String toTuple();
}

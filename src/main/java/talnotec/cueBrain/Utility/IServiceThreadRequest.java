/*
 * A request that can be deep-copied and can store a failure exception.
 */
package talnotec.cueBrain.Utility;

public interface IServiceThreadRequest {
	public IServiceThreadRequest deepClone();
	public Exception getErrorException();
	public void setErrorException(Exception e);
}

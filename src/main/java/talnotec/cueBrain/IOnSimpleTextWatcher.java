/*
 * A text-change callback that passes only the sending object.
 */
package talnotec.cueBrain;

public interface IOnSimpleTextWatcher {
	void onTextChanged(Object inSender);
}

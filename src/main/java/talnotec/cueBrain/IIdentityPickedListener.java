/*
 * Callback for a click or long click on an identity, returning a boolean.
 */
package talnotec.cueBrain;

import talnotec.cueBrain.Teacher.Identity;

public interface IIdentityPickedListener {
	boolean onIdentityClicked(Identity identity, boolean isLongClick);
}

/*
 * Carries an error code string as the exception message.
 */
package talnotec.cueBrain.Teacher;

public class DatabaseThreadException extends Exception {

	private static final long serialVersionUID = -1924558208025542772L;

	public DatabaseThreadException(String msg) {
		super(msg);
	}
}

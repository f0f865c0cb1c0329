/*
 * Holds one back-end server object for the JVM and restarts it on each start(). Its class is
 * reached by reflection, so this code needs no compile-time link to it.
 */
package talnotec.cueBrain;

/**
 * Starts a fresh back-end stand-in (stubs/backend) on a free port for each test, as each test gets a fresh app, and
 * points the JVM's http proxy at it, so that the app's own requests to the hosts it names reach the stand-in.
 */
final class BackEnd {

	private static Object s_server;

	static synchronized void start() throws Exception {
		Class<?> c = Class.forName("BackEndStandIn");
		if (s_server != null) {
			c.getMethod("stop").invoke(s_server);
		}
		// Port 0 lets the system pick a free port, which getPort reads back.
		s_server = c.getMethod("start", int.class).invoke(null, 0);
		int port = (Integer) c.getMethod("getPort").invoke(s_server);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}
}

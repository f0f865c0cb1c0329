package talnotec.cueBrain;

/**
 * Starts the back-end stand-in (stubs/backend) once on a free port and points the JVM's http proxy at it, so that
 * the app's own requests to the hosts it names reach the stand-in.
 */
final class BackEnd {

	private static Object s_server;

	static synchronized void start() throws Exception {
		if (s_server == null) {
			Class<?> c = Class.forName("BackEndStandIn");
			s_server = c.getMethod("start", int.class).invoke(null, 0);
			int port = (Integer) c.getMethod("getPort").invoke(s_server);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(port));
		}
	}
}

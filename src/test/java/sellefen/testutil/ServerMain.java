package sellefen.testutil;

import jalrenix.base.BaseObjectWithChilds;
import sellefen.as.server.ISocketProcessorListener;
import sellefen.as.server.ServerManager;
import sellefen.rmi.server.RMIServlet;

/**
 * A server JVM for the tests: <code>port [login password]</code>. Without a login it serves
 * with no listener (empty password); with one, its listener answers the password for logins
 * that start with the login.
 */
public final class ServerMain {
	/** A listener that answers <code>password</code> for logins starting with <code>login</code>. */
	public static ISocketProcessorListener passwordListener(String login, String password) {
		return new ISocketProcessorListener() {
			public void onReadFromIP(String sIP, byte[] ar) {
			}
			public void onWriteToIP(String sIP, byte[] ar, String sRest) {
			}
			public boolean isIpBlocked(String sIP) {
				return false;
			}
			public String getPassword(String sLogin, String sIP) {
				return sLogin.startsWith(login) ? password : null;
			}
		};
	}

	public static void main(String[] args) throws Exception {
		BaseObjectWithChilds.setIsRunningOnServer(true);
		ISocketProcessorListener listener = args.length < 3 ? null : passwordListener(args[1], args[2]);
		ServerManager.addService(Integer.parseInt(args[0]), listener, new RMIServlet());
		System.out.println("READY");
		System.out.flush();
		// ends with the test JVM that started it
		while (System.in.read() != -1)
			;
		System.exit(0);
	}
}

/*
 * Checks the TLS mode of addService. Without the keyStore system property it refuses with a
 * HandledException naming the missing -D option; with a fresh PKCS12 key store made by the JDK
 * keytool it serves a mapped servlet, which callUrl then reaches over https before the port is
 * closed.
 */
package sellefen.as;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.server.ServerManager;
import sellefen.as.server.SocketProcessor;
import sellefen.testutil.TestServers;
import sellefen.util.HandledException;

public class AppServerTlsTest {
	@Test
	public void servesOverTlsWithTheGivenKeyStore() throws Exception {
		int port = TestServers.freePort();
		// Clearing the property makes the first call fail whatever was set earlier in this JVM.
		System.clearProperty("javax.net.ssl.keyStore");
		HandledException e = assertThrows(HandledException.class, () -> ServerManager.addService(port, null, null, true));
		assertTrue(e.getMessage().contains("-Djavax.net.ssl.keyStore="), e.getMessage());

		File dir = new File("issue3-tls");
		dir.mkdirs();
		File ks = new File(dir, "ks.p12");
		ks.delete();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
			"-alias", "as", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
			.redirectErrorStream(true).start();
		// A non-zero keytool exit shows its merged output in the failure message.
		assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
		// The same file also serves as trust store, so the client accepts the server's own
		// certificate.
		for (String s : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + s, ks.getAbsolutePath());
			System.setProperty("javax.net.ssl." + s + "Password", "secret");
		}
		SocketProcessor.addServletMapping("tls", AppServerHttp.descriptor(req -> ("secure " + new String(req)).getBytes(), -1));
		ServerManager.addService(port, null, null, true);
		assertEquals("secure x", new String(ConnectionToServer.callUrl("https://127.0.0.1:" + port + "/tls?x")));
		ServerManager.exitService(port);
	}
}

package sellefen.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import sellefen.as.server.ServerManager;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.server.RMIServlet;
import sellefen.testutil.TestServers;

public class RemoteCallTest {
	public static String greet(String s, Integer i) {
		return s + i;
	}

	@Test
	public void callsStaticMethodThroughIRMIClient() throws Exception {
		int port = TestServers.freePort();
		ServerManager.addService(port, null, new RMIServlet());
		IRMIClient rmi = RMIClient.getRmiClient("127.0.0.1:" + port, RemoteCallTest.class.getName(), "user", "");
		assertEquals("a7", rmi.callSynchron("greet", "a", Integer.valueOf(7)));
		ServerManager.exitService(port);
	}
}

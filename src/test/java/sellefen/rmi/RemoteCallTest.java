package sellefen.rmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jalrenix.base.BaseLanguage;
import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IConnectionToServer;
import sellefen.as.server.ServerManager;
import sellefen.db.client.DatabaseConnection;
import sellefen.rmi.client.IRMIClient;
import sellefen.rmi.client.RMIClient;
import sellefen.rmi.server.RMIServlet;
import sellefen.testutil.TestServers;
import sellefen.util.Compiler;
import sellefen.util.FileSynchroniser;

public class RemoteCallTest {
	static int port;

	@BeforeAll
	static void start() throws Exception {
		port = TestServers.freePort();
		ServerManager.addService(port, null, new RMIServlet());
	}

	@AfterAll
	static void stop() {
		ServerManager.exitService(port);
	}

	public static String greet(String s, Integer i) {
		return s + i;
	}

	@Test
	public void callsStaticMethodThroughIRMIClient() throws Exception {
		IRMIClient rmi = RMIClient.getRmiClient("127.0.0.1:" + port, RemoteCallTest.class.getName(), "user", "");
		assertEquals("a7", rmi.callSynchron("greet", "a", Integer.valueOf(7)));
	}

	@Test
	public void reachesServerDatabaseThroughProvider() throws Exception {
		DatabaseConnection db = DatabaseConnection.getDbConn("127.0.0.1:" + port, "user", "");
		BaseLanguage de = new BaseLanguage();
		de.sName = "Deutsch";
		de.sShortName = "DE";
		BaseLanguage fr = new BaseLanguage();
		fr.sName = "Francais";
		fr.sShortName = "FR";
		int[] pos = db.add(new Object[] {de, fr});
		BaseLanguage query = new BaseLanguage();
		query.sShortName = "FR";
		assertArrayEquals(new int[] {pos[1]}, db.search(query));
	}

	@Test
	public void synchronisesProductFiles() throws Exception {
		File server = new File(Compiler.HOME_PATH, "product");
		File client = new File(Compiler.HOME_PATH, "client");
		Compiler.writeFile(new File(server, "same.txt").getPath(), "same".getBytes());
		Compiler.writeFile(new File(server, "changed.txt").getPath(), "new".getBytes());
		Compiler.writeFile(new File(client, "same.txt").getPath(), "same".getBytes());
		Compiler.writeFile(new File(client, "changed.txt").getPath(), "old".getBytes());
		Compiler.writeFile(new File(client, "extra.txt").getPath(), "x".getBytes());
		IConnectionToServer conn = ConnectionToServer.getConnectionToServer("127.0.0.1:" + port, "user", "");

		Hashtable ht = FileSynchroniser.getChangedFiles(conn, client.getPath(), server.getPath(), null);
		assertEquals(2, ht.size());
		FileSynchroniser.writeChangedFiles(ht);
		assertEquals("new", new String(Compiler.readFile(new File(client, "changed.txt").getPath())));
		assertTrue(new File(client, "same.txt").exists());
		assertTrue(!new File(client, "extra.txt").exists());

		new File(server, "changed.txt").setLastModified(System.currentTimeMillis() + 60000);
		Hashtable htDated = (Hashtable) RMIClient.getRmiClient(conn, "jalrenix.base.BaseProperty")
			.callSynchron("getChangedFiles", server.getPath(), new Date(System.currentTimeMillis() + 30000));
		assertEquals(2, htDated.size());
		assertArrayEquals("new".getBytes(), (byte[]) htDated.get("changed.txt"));
		assertEquals(new File(server, "changed.txt").lastModified(), ((Date) htDated.get("")).getTime());
	}
}

/*
 * Starts an RMIServlet in this JVM on a free port and drives it through RMIClient, naming this
 * test class as the provider whose public methods are called by name. Calls run synchronously,
 * asynchronously and with a reply callback, and server exceptions and unknown names reach the
 * client as exceptions. The same port also serves a DatabaseConnection and file synchronisation
 * between two folders under Compiler.HOME_PATH. The static seen vector is shared by provider
 * methods and assertions, so effects on the server side can be checked.
 */
package sellefen.rmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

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
	/**
	 * A Vector because asynchronous calls may add to it from threads other than the test's while
	 * the test polls it.
	 */
	static final Vector<Object> seen = new Vector<>();
	/**
	 * Chosen once in start and used by every connection and by stop.
	 */
	static int port;
	static IRMIClient rmi;

	/**
	 * ("a", 7) yields "a7", and ("r", 1) yields the "r1" reply awaited asynchronously.
	 */
	public static String greet(String s, Integer i) {
		return s + i;
	}
	public static String zero() {
		return "0";
	}
	/**
	 * An instance method, which the test expects to be reachable although it is not static.
	 */
	public String three(String a, String b, String c) {
		return a + b + c;
	}
	/**
	 * (1, 2L, 7.5, true) gives 1 + 2 + 7 = 10 because the cast truncates 7.5; false would give -1.
	 */
	public long four(int a, long b, double c, boolean d) {
		return d ? a + b + (long) c : -1;
	}
	public static void note(String s) {
		seen.add(s);
	}
	public static String echoName(String s) {
		return "echo " + s;
	}
	/**
	 * Always throws, so the client can check the exception's type and its message, here "boom
	 * now".
	 */
	public static void fail(String s) {
		throw new IllegalStateException("boom " + s);
	}
	/**
	 * r.call takes no method name, yet the test expects "echo y", so the name comes from this
	 * calling method and resolves to the public one-argument echoName.
	 */
	private static Object echoName(IRMIClient r, String s) throws Exception {
		return r.call(s);
	}
	/**
	 * Its static initialiser writes to seen, which shows whether the server ever initialised it
	 * when it was named as a provider.
	 */
	public static class NotAProvider {
		static {
			seen.add("NotAProvider initialised");
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The server gets a null listener; the client logs in as "user" with an empty password.
		port = TestServers.freePort();
		ServerManager.addService(port, null, new RMIServlet());
		rmi = RMIClient.getRmiClient("127.0.0.1:" + port, RemoteCallTest.class.getName(), "user", "");
	}

	@AfterAll
	static void stop() {
		ServerManager.exitService(port);
	}

	@Test
	public void callsStaticAndInstanceMethodsWithZeroToFourParameters() throws Exception {
		assertEquals("0", rmi.callSynchron("zero"));
		assertEquals("echo x", rmi.callSynchron("echoName", "x"));
		assertEquals("a7", rmi.callSynchron("greet", "a", Integer.valueOf(7)));
		assertEquals("abc", rmi.callSynchron("three", "a", "b", "c"));
		// A long result arrives boxed, so it is compared with Long.valueOf(10).
		assertEquals(Long.valueOf(10), rmi.callSynchron("four", 1, 2L, 7.5, true));
	}

	@Test
	public void asynchronCallsRunOnTheServerAndReply() throws Exception {
		Vector<Object> replies = new Vector<>();
		rmi.callAsynchron("note", "one");
		rmi.callAsynchronWithReply("greet", new Object[] {"r", 1}, replies::add);
		// Neither call blocks; the effects appear later, so the assertion polls for up to 10 s.
		rmi.flush();
		TestServers.waitFor(() -> seen.contains("one") && replies.contains("r1"), 10000);
	}

	@Test
	public void callTakesTheCallersMethodName() throws Exception {
		assertEquals("echo y", echoName(rmi, "y"));
	}

	@Test
	public void serverExceptionAndUnknownMethodArriveOnTheClient() throws Exception {
		Exception e = assertThrows(Exception.class, () -> rmi.callSynchron("fail", "now"));
		// The server exception's class name and message reach the client's message.
		assertTrue(e.getMessage().contains("IllegalStateException: boom now"), e.getMessage());
		e = assertThrows(Exception.class, () -> rmi.callSynchron("nope", "x"));
		assertTrue(e.getMessage().contains("NoSuchMethodException: nope"), e.getMessage());
		// Reuses the open connection for a second provider; the call must fail without running
		// NotAProvider's static initialiser.
		IRMIClient notProvider = RMIClient.getRmiClient(((RMIClient) rmi).getConnection(), NotAProvider.class.getName() + "&x");
		assertThrows(Exception.class, () -> notProvider.callSynchron("toString"));
		assertFalse(seen.contains("NotAProvider initialised"));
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
		// pos holds one position per added object in order, so the search for FR must return only
		// pos[1].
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

		// Two changes are expected; writing them must update changed.txt, keep same.txt and delete
		// extra.txt, which the server lacks.
		Hashtable ht = FileSynchroniser.getChangedFiles(conn, client.getPath(), server.getPath(), null);
		assertEquals(2, ht.size());
		FileSynchroniser.writeChangedFiles(ht);
		assertEquals("new", new String(Compiler.readFile(new File(client, "changed.txt").getPath())));
		assertTrue(new File(client, "same.txt").exists());
		assertTrue(!new File(client, "extra.txt").exists());

		// Moves changed.txt a minute ahead and asks for files changed after now plus 30 s; only
		// changed.txt qualifies, and the entry under the empty key carries its modification time.
		new File(server, "changed.txt").setLastModified(System.currentTimeMillis() + 60000);
		Hashtable htDated = (Hashtable) RMIClient.getRmiClient(conn, "jalrenix.base.BaseProperty")
			.callSynchron("getChangedFiles", server.getPath(), new Date(System.currentTimeMillis() + 30000));
		assertEquals(2, htDated.size());
		assertArrayEquals("new".getBytes(), (byte[]) htDated.get("changed.txt"));
		assertEquals(new File(server, "changed.txt").lastModified(), ((Date) htDated.get("")).getTime());
	}
}

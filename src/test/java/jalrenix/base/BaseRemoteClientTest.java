/*
 * Runs the BaseObjectWithChilds data classes from the client side against two database servers,
 * each started by TestServers in its own JVM and directory. The first connection is the default
 * for all data classes; the second is used only while BaseUser is redirected to it with
 * setCustomDbConn. Both processes are destroyed after all tests. The tests cover add, search,
 * update, delete, tree queries, login checks, languages, client logs, initial settings and an
 * attachment read from a file written into the first server's directory.
 */
package jalrenix.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.DatabaseConnection;
import sellefen.testutil.ServerMain;
import sellefen.testutil.TestServers;
import sellefen.util.Compiler;

public class BaseRemoteClientTest {
	public static class Node extends BaseObjectWithChilds {
		public String sName;
		public double dValue;
		public int fileNumber;
		/**
		 * transient keeps these bytes out of the serialised object; getAttachmentBytes("file")
		 * reads them from the file numbered by fileNumber instead.
		 */
		public transient byte[] fileBytes;
	}
	public static class Setting extends BaseObjectWithChilds {
		public String s;
	}

	/**
	 * Separate directories give the two servers databases that share no data.
	 */
	static File dir = new File("issue4-base-server"), dir2 = new File("issue4-base-server2");
	static Process server, server2;
	static DatabaseConnection conn, conn2;

	static DatabaseConnection start(File d) throws Exception {
		Compiler.writeFile(d.getPath(), null);
		int port = TestServers.freePort();
		Process p = TestServers.startJvm(d, ServerMain.class, String.valueOf(port));
		// start runs twice; the first process goes to server and the second to server2, so stop
		// can destroy both.
		if (server == null)
			server = p;
		else
			server2 = p;
		return DatabaseConnection.getDbConn("127.0.0.1:" + port, "u", "");
	}

	@BeforeAll
	static void startServers() throws Exception {
		// conn becomes the default for every data class, and conn2 is kept for the
		// custom-connection test.
		BaseObjectWithChilds.setDbConn(conn = start(dir));
		conn2 = start(dir2);
	}

	@AfterAll
	static void stop() {
		server.destroy();
		server2.destroy();
	}

	static Node node(String name, double value, int parent) {
		Node n = new Node();
		n.sName = name;
		n.dValue = value;
		n.iParentPos = parent;
		return n;
	}

	@Test
	public void dataClassAndTreeFromClient() throws Exception {
		// Builds root r, child c under r and grandchild g under c; dValue 1, 2 and 4 make the sum
		// over all three 7.
		int r = node("root", 1, 0).add();
		Node child = node("child", 2, r);
		int c = child.add();
		int g = node("grand", 4, c).add();
		assertEquals(c, child.getId());
		assertEquals("child", ((Node) new Node().getObject(c)).sName);
		// The pattern "chi" matches only "child", and its dValue 0 and parent 0 do not narrow the
		// search, or the child under r would be missed.
		assertArrayEquals(new int[] {c}, node("chi", 0, 0).search());
		child.sName = "kid";
		child.update();
		assertEquals("kid", ((Node) new Node().getObject(c)).sName);

		// From r the children query returns both descendants c and g, and from g the parents query
		// returns the ancestors r and c, root first.
		assertArrayEquals(new int[] {c, g}, new Node().getChildPos(new int[] {r}, false));
		assertArrayEquals(new int[] {r, c}, new Node().getParentPos(new int[] {g}, false));
		assertEquals(7.0, new Node().getSum("dValue", new int[] {r, c, g}));
		assertTrue(Arrays.stream(new Node().getTimeStamps(new int[] {r, c, g})).allMatch(t -> t > 0));
		Hashtable<String, Object> ht = new Hashtable<>();
		ht.put("", node("grand", 0, 0));
		node("other", 0, 0).add();
		// Rows are {parent marker, position}: the root row starts with 0 and each lower row with
		// its parent's negated position, so the chain comes back as {0,r},{-r,c},{-c,g}; the
		// unrelated root "other" added just before is not included.
		int[][] h = (int[][]) new Node().searchHierarchy(ht, false);
		assertArrayEquals(new int[][] {{0, r}, {-r, c}, {-c, g}}, h);

		Node gone = node("gone", 0, 0);
		int d = gone.add();
		gone.delete();
		// A deleted position still loads, but as an empty object with null sName, and a search no
		// longer finds it.
		assertNull(((Node) new Node().getObject(d)).sName);
		assertEquals(0, node("gone", 0, 0).search().length);
	}

	@Test
	public void usersLanguagesLogsAndSettingsFromClient() throws Exception {
		BaseUser alice = new BaseUser();
		alice.sName = "alice";
		int a = alice.add();
		assertEquals(a, BaseUser.getUserId("alice"));
		// getUserId throws for an unknown name, whereas getLanguagePos below returns 0 for one.
		assertTrue(assertThrows(Exception.class, () -> BaseUser.getUserId("nobody")).getMessage().contains("User nobody not found"));
		// With no sPassword set the login check fails; after setting it the check passes, and
		// bIsDisabled makes it fail again despite the right password.
		assertTrue(assertThrows(Exception.class, alice::checkUserLogin).getMessage().startsWith("Password incorrect"));
		alice.sPassword = "secret";
		alice.checkUserLogin();
		alice.bIsDisabled = true;
		assertTrue(assertThrows(Exception.class, alice::checkUserLogin).getMessage().startsWith("Disabled user"));

		BaseLanguage en = new BaseLanguage();
		en.sShortName = "EN";
		int l = en.add();
		// The short name is matched ignoring case: "EN" was stored and "en" finds it.
		assertEquals(l, BaseLanguage.getLanguagePos("en"));
		assertEquals(0, BaseLanguage.getLanguagePos("xx"));

		// The synchronous log returns its position; tree item -5 is stored as 0 while user 7 is
		// kept.
		int log = BaseClientLog.addLogSynchron("sync", -5, 7);
		BaseClientLog got = BaseClientLog.getBaseClientLog(log);
		assertEquals("sync 0 7", got.sText + " " + got.iTreeItemPos + " " + got.iUserPos);
		// addLog returns nothing and is stored later, hence the poll of up to 10 s until its text
		// is found.
		BaseClientLog.addLog("later", 2, 7);
		BaseClientLog q = new BaseClientLog();
		q.sText = "later";
		TestServers.waitFor(() -> q.search().length == 1, 10000);

		// getInitialSettings(Class) throws while no Setting exists and returns the stored one once
		// it is added.
		assertThrows(Exception.class, () -> BaseInitialSettings.getInitialSettings(Setting.class));
		Setting s = new Setting();
		s.s = "x";
		s.add();
		assertEquals("x", ((Setting) BaseInitialSettings.getInitialSettings(Setting.class)).s);
		BaseInitialSettings init = new BaseInitialSettings();
		init.sMandantName = "m";
		init.add();
		assertEquals("m", BaseInitialSettings.getInitialSettings().sMandantName);
		init = BaseInitialSettings.getInitialSettings();
		init.sMandantName = "n";
		init.save();
		assertEquals("n", BaseInitialSettings.getInitialSettings().sMandantName);
	}

	@Test
	public void userIdComesFromTheCustomConnectionOfBaseUser() throws Exception {
		// BaseUser alone now uses the second server; carol is added there, so getUserId finds her
		// only if it uses the same connection. finally restores conn for the later tests.
		BaseObjectWithChilds.setCustomDbConn(BaseUser.class, conn2);
		try {
			BaseUser carol = new BaseUser();
			carol.sName = "carol";
			assertEquals(carol.add(), BaseUser.getUserId("carol"));
		} finally {
			BaseObjectWithChilds.setCustomDbConn(BaseUser.class, conn);
		}
	}

	@Test
	public void attachmentIsLoadedFromTheServersFile() throws Exception {
		Node n = node("file", 0, 0);
		n.fileNumber = 5;
		n.add();
		// Builds the file as a key the class name's length followed by the data, passes the whole
		// file through ende with the key, then the key through ende with the class name bytes, and
		// copies that key back over the head of the file.
		byte[] data = "attached data".getBytes(), cls = Node.class.getName().getBytes("ASCII");
		byte[] key = new byte[cls.length];
		Arrays.fill(key, (byte) 0x5a);
		byte[] file = new byte[key.length + data.length];
		System.arraycopy(key, 0, file, 0, key.length);
		System.arraycopy(data, 0, file, key.length, data.length);
		ConnectionToServer.ende(file, key);
		ConnectionToServer.ende(key, cls);
		System.arraycopy(key, 0, file, 0, key.length);
		// Named by fileNumber 5 inside the first server's attachment folder for Node.
		Compiler.writeFile(new File(dir, "db/base_db/attachments/" + Node.class.getName() + "/5").getPath(), file);

		assertArrayEquals(data, ((Node) new Node().getObject(n.getId())).getAttachmentBytes("file"));
		// No file 6 exists, so loadAttachmentBytes returns an empty array, while fileNumber 0
		// makes getAttachmentBytes return null.
		assertEquals(0, n.loadAttachmentBytes(6).length);
		n.fileNumber = 0;
		assertNull(n.getAttachmentBytes("file"));
	}
}

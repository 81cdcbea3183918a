/*
 * Tests DatabaseConnection against an RMIServlet service in the same JVM, with the database in its
 * own directory. Item receives its position through IObjectWithId on add; Other and Node are only
 * used to create databases after the first factory lookup. The tests run add, search with
 * condition and sort strings, partial updates, deletes, listener events, asynchronous add, search
 * and load, cache refresh from server timestamps and the factory lookup by name. The connection
 * and then the service are closed after all tests.
 */
package sellefen.db.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.as.server.ServerManager;
import sellefen.db.server.Database;
import sellefen.rmi.server.RMIServlet;
import sellefen.testutil.TestServers;
import sellefen.util.Compiler;

public class RemoteDatabaseTest {
	public static class Item implements Serializable, DatabaseConnection.IObjectWithId {
		public String sName;
		public int iAge;
		/**
		 * transient: the position is set on the object by the connection after add and is not part
		 * of the stored data.
		 */
		transient int id;
		public Item() {
		}
		Item(String s, int a) {
			sName = s;
			iAge = a;
		}
		public void setId(int i) {
			id = i;
		}
		public int getId() {
			return id;
		}
	}
	public static class Other implements Serializable {
		public int i;
	}
	public static class Node implements Serializable {
		public int i;
	}

	static int port;
	static DatabaseConnection db;

	@BeforeAll
	static void start() throws Exception {
		Compiler.writeFile("issue4-remote-db", null);
		Database.setDbDirectory("issue4-remote-db");
		port = TestServers.freePort();
		ServerManager.addService(port, null, new RMIServlet());
		db = DatabaseConnection.getDbConn("127.0.0.1:" + port, "u", "");
	}

	@AfterAll
	static void stop() {
		db.exit();
		ServerManager.exitService(port);
	}

	static String name(int pos) throws Exception {
		return ((Item) db.getObject(Item.class, pos)).sName;
	}

	@Test
	public void addSearchUpdateDeleteThroughTheConnection() throws Exception {
		Vector<String> events = new Vector<>();
		// The listener should see one added call with all three positions and one deleted call, as
		// the events list checked at the end shows.
		db.setListener(new DatabaseAdapter() {
			public void addedObjects(int[] pos) {
				events.add("added " + pos.length);
			}
			public void deletedObjects(int[] pos) {
				events.add("deleted " + pos[0]);
			}
		});
		Item a = new Item("ann", 30), b = new Item("bob", 20), c = new Item("cid", 40);
		int[] pos = db.add(new Object[] {a, b, c});
		// add returns the positions in input order and also sets each on its Item.
		assertArrayEquals(pos, new int[] {a.id, b.id, c.id});
		Item got = (Item) db.getObject(Item.class, b.id);
		assertEquals("bob", got.sName);
		// getObject and getObjects hand back the very same instance for b.
		assertSame(got, db.getObjects(Item.class, new int[] {b.id})[0]);

		// Pattern age 25 with "iAge >" keeps ages above 25, ann 30 and cid 40, and "iAge!" sorts
		// them descending: cid, then ann.
		int[] older = db.search(new Item(null, 25), "iAge >", "iAge!");
		assertArrayEquals(new int[] {c.id, a.id}, older);
		// Without conditions "bo" selects bob alone, and the pattern's iAge 0 does not narrow it.
		assertArrayEquals(new int[] {b.id}, db.search(new Item("bo", 0)));
		Object[] objs = db.getObjects(new Item(null, 25), "iAge >", "sName!");
		assertEquals("cid ann", ((Item) objs[0]).sName + " " + ((Item) objs[1]).sName);

		// Only sName is copied: the 99 in the pattern is ignored and bob keeps age 20.
		db.update(new Item("BOB", 99), new int[] {b.id}, "sName");
		got = (Item) db.getObject(Item.class, b.id);
		assertEquals("BOB", got.sName);
		assertEquals(20, got.iAge);
		// UPDATE_ALL_FIELDS copies every field, so the age becomes 21.
		db.update(new Item("Bob", 21), new int[] {b.id}, DatabaseConnection.UPDATE_ALL_FIELDS);
		assertEquals(21, ((Item) db.getObject(Item.class, b.id)).iAge);
		// A name is found in a comma list with or without spaces but only as a whole entry, so
		// "name" is not found in "surname, id".
		assertTrue(DatabaseConnection.fieldIsSet("name", "name, surname"));
		assertTrue(DatabaseConnection.fieldIsSet("name", "surname,name,id"));
		assertFalse(DatabaseConnection.fieldIsSet("name", "surname, id"));
		// Objects and positions pair by index: A goes to a and C to c, while b keeps "Bob".
		db.updateArray(new Object[] {new Item("A", 1), new Item("C", 3)}, new int[] {a.id, c.id}, "sName", false);
		assertArrayEquals(new String[] {"A", "Bob", "C"},
			(String[]) db.getArrayFromPos(Item.class, "sName", new int[] {a.id, b.id, c.id}));

		db.delete(Item.class, c.id);
		// The deleted position loads with null sName instead of failing.
		assertNull(name(c.id));
		// Ages above 19 now leave just a and b, since c is gone.
		assertArrayEquals(new int[] {a.id, b.id}, db.search(new Item(null, 19), "iAge >", "."));
		// Here the positions of the third array missing from the second are returned: {a,b}
		// without {a} gives {b}.
		assertArrayEquals(new int[] {b.id}, db.filterPositions(Item.class, new int[] {a.id}, new int[] {a.id, b.id}));
		// Asking for changes since 0 includes c's deletion.
		assertTrue(Arrays.stream(db.getChangedPositions(Item.class, 0, false)).anyMatch(p -> p == c.id));
		assertEquals(Arrays.asList("added 3", "deleted " + c.id), events);
		db.setListener(null);
	}

	@Test
	public void asynchronAddSearchAndLoad() throws Exception {
		// The asynchronous add returns no position; flush sends it and the poll below waits up to
		// 10 s until "late" can be found.
		db.addAsynchron(new Object[] {new Item("late", 5)});
		db.flush();
		int p = TestServers.waitFor(() -> {
			int[] r = db.search(new Item("late", 0));
			return r.length == 1 ? r[0] : null;
		}, 10000);
		Vector<Object> found = new Vector<>();
		Hashtable<String, Object> ht = new Hashtable<>();
		ht.put("", new Item("late", 0));
		db.searchAsynchron(ht, found::add);
		// The duplicated request {p, p} yields {p} once; once the object has arrived, the same
		// call returns an empty array, which the wait below checks along with the search reply.
		assertArrayEquals(new int[] {p}, db.loadObjectsAsynchron(Item.class, new int[] {p, p}));
		db.flush();
		TestServers.waitFor(() -> found.size() == 1 && db.loadObjectsAsynchron(Item.class, new int[] {p}).length == 0, 10000);
		assertArrayEquals(new int[] {p}, (int[]) found.get(0));
		assertEquals("late", name(p));
	}

	@Test
	public void changedRowIsRefreshedInTheCacheAndTimeStampComesFromTheServer() throws Exception {
		int p = db.add(new Item("old", 1));
		int stamp = db.getTimeStamp(Item.class, p);
		assertTrue(stamp > 0, "stamp " + stamp);
		assertEquals("old", name(p));
		// The update goes through IDatabase.Factory rather than db, so db still reads "old" until
		// the timestamp check and a flush bring in the new row; the loop flushes on every poll.
		IDatabase.Factory.getDatabase(Item.class).update(new Item("new", 2), new int[] {p}, "sName");
		db.checkTimestampsAsynchron(Item.class, new int[] {p});
		TestServers.waitFor(() -> {
			db.flush();
			return "new".equals(name(p));
		}, 15000);
		// The refreshed timestamp is larger than the one read before the update.
		assertTrue(db.getTimeStamp(Item.class, p) > stamp);
	}

	@Test
	public void factoryFindsDatabasesCreatedAfterTheFirstLookup() throws Exception {
		// Looking up by class creates the database, after which the lookup by class name finds it;
		// a name with no database throws.
		IDatabase.Factory.getDatabase(Other.class);
		assertEquals(Other.class, IDatabase.Factory.getDatabase(Other.class.getName()).getClassOfObjects());
		IDatabase.Factory.getDatabase(Node.class);
		assertEquals(Node.class, IDatabase.Factory.getDatabase(Node.class.getName()).getClassOfObjects());
		assertThrows(Exception.class, () -> IDatabase.Factory.getDatabase("Missing"));
	}
}

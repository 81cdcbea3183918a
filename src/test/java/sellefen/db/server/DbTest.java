/*
 * Tests the object database through IDatabase: storing and reading records, template and hashtable
 * searches, sorting, listeners, transactions, parent databases, sorted-index repair and reloading
 * saved files in a fresh JVM. The factory hands out one database per class, so the empty Rec
 * subclasses give tests separate databases. The search, sort and small-value tests share one SRec
 * database that is filled lazily. Rec.set derives every field from one index, so r() can rebuild
 * an expected record and toString compares it. Leftover files under db and issue5-db are removed
 * once before all tests.
 */
package sellefen.db.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.db.client.DatabaseAdapter;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.server.sortable.SortableInt;
import sellefen.testutil.TestServers;
import sellefen.util.IPersistentParent;

public class DbTest {
	public static class Rec {
		public String sName;
		public char c;
		public boolean b;
		public double d;
		public float f;
		public long l;
		public Long lb;
		public Date dt;
		public int iAge;
		public short sh;
		public byte by;
		public int[] ar;

		/**
		 * Every field comes from i. Example i=3: c='d', b=true, d=4.5, f=0.75, l=30, lb=-3, dt at
		 * 3000000 ms, iAge=30, sh=3, by=3, ar={3}. Only for i=1 do sh and by take their minimum
		 * values -32768 and -128, so searches and sorts also cover the extremes.
		 */
		Rec set(String n, int i) {
			sName = n; c = (char) ('a' + i); b = i % 2 == 1; d = i * 1.5; f = i / 4f; l = i * 10L; lb = (long) -i;
			dt = new Date(1000000L * i); iAge = 10 * i; sh = (short) (i == 1 ? -32768 : i); by = (byte) (i == 1 ? -128 : i);
			ar = new int[] {i};
			return this;
		}

		public String toString() {
			// Concatenates all fields without separators, with dt as milliseconds, so comparing
			// two toString results checks every field at once.
			return sName + c + b + d + f + l + lb + (dt == null ? null : dt.getTime()) + iAge + sh + by + Arrays.toString(ar);
		}
	}
	/**
	 * These subclasses add no fields; each still gets its own database and its own files, so
	 * positions in one test do not depend on another.
	 */
	public static class SRec extends Rec {}
	public static class LRec extends Rec {}
	public static class TA extends Rec {}
	public static class TB extends Rec {}
	public static class CRec extends Rec {}
	public static class P1 extends Rec {}
	public static class P2 extends Rec {}
	public static class P3 extends Rec {}
	public static class P4 extends Rec {}
	public static class ARec { public String[] as; public float f; }
	public static class BRec { public String sName; }
	/**
	 * Kid extends this IPersistentParent class; parentDatabaseHoldsInheritedFields expects sName
	 * to be stored in Par's database.
	 */
	public static class Par implements IPersistentParent { public String sName; }
	public static class Kid extends Par { public int iAge; }

	static Rec r(String n, int i) {
		return new Rec().set(n, i);
	}

	/**
	 * Object i gets index i+1, so in an empty database each object's index equals its position.
	 * rs(SRec.class, "alpha", "Beta") gives alpha with iAge 10 and Beta with iAge 20.
	 */
	static <T extends Rec> Object[] rs(Class<T> c, String... names) throws Exception {
		Object[] o = new Object[names.length];
		for (int i = 0; i < o.length; i++)
			o[i] = c.getDeclaredConstructor().newInstance().set(names[i], i + 1);
		return o;
	}

	static IDatabase db(Class<?> c) throws Exception {
		return IDatabase.Factory.getDatabase(c);
	}

	/**
	 * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static Hashtable<Object, Object> ht(Object... kv) {
		Hashtable<Object, Object> h = new Hashtable<>();
		for (int i = 0; i < kv.length; i += 2)
			h.put(kv[i], kv[i + 1]);
		return h;
	}

	static String names(IDatabase db, int[] pos) throws Exception {
		// Reads the sName column in the order of pos and returns it as text such as "[b2, c2]".
		return Arrays.toString((Object[]) db.getColumn("sName").getArrayFromPositions(pos));
	}

	static int[] sorted(int[] a) {
		// Sorts a copy, so the caller's array keeps the order the database returned; used where a
		// test does not check result order.
		int[] s = a.clone();
		Arrays.sort(s);
		return s;
	}

	static void clean(String dir, String part) throws Exception {
		if (new File(dir).exists())
			try (Stream<Path> s = Files.walk(Paths.get(dir))) {
				// Reverse order visits files before their directories, so a directory is already
				// empty when its turn to be deleted comes.
				s.sorted(Comparator.reverseOrder()).filter(p -> p.toString().contains(part)).forEach(p -> p.toFile().delete());
			}
	}

	/**
	 * file() turns the test classes into names containing "sellefen_db_server_DbTest", so this
	 * matches only their files; the empty part clears all of issue5-db. Positions therefore start
	 * again at 1.
	 */
	@BeforeAll
	static void cleanFiles() throws Exception {
		clean("db", "sellefen_db_server_DbTest");
		clean("issue5-db", "");
	}

	@Test
	public void storage() throws Exception {
		IDatabase db = db(Rec.class);
		int p1 = db.addObject(r("alpha", 1));
		int[] ps = db.add(new Object[] {r("beta", 2), r("gamma", 3)});
		// Stores delta at the chosen position 20, leaving 4 to 19 unused.
		db.add(new Object[] {r("delta", 4)}, new int[] {20});
		// Two equal explicit positions in one call are rejected; the positions check below shows
		// neither x nor y was stored.
		Exception e = assertThrows(Exception.class, () -> db.add(new Object[] {r("x", 5), r("y", 6)}, new int[] {21, 21}));
		assertTrue(e.getMessage().contains("Duplicate position: 21"), e.getMessage());
		assertArrayEquals(new int[] {1, 2, 3, 20}, db.getExistingPositions());
		assertEquals(r("alpha", 1).toString(), db.getObject(p1).toString());
		// Position 19 was never used and comes back as null in the same slot.
		Object[] os = db.getObjects(new int[] {ps[1], 19});
		assertEquals("[" + r("gamma", 3) + ", null]", Arrays.toString(os));
		// The result is a pair: an array of objects and an int array of timestamps for the same
		// positions.
		Object[] wt = (Object[]) db.getObjectsWithTimestamps(new int[] {20});
		assertEquals(r("delta", 4).toString(), ((Object[]) wt[0])[0].toString());
		assertArrayEquals(db.getTimeStamps(new int[] {20}), (int[]) wt[1]);
		assertTrue(((int[]) wt[1])[0] > 0);
		long before = db.getLastChanged();
		// Last change time in seconds, used as the lower bound for getChangedPositions further
		// down.
		int sec = (int) (before / 1000);
		Rec u = new Rec();
		u.iAge = 77;
		u.sName = "zz";
		// Only the fields named in the list are copied, so u's "zz" name is ignored until sName is
		// also listed.
		db.update(u, new int[] {p1}, "iAge");
		assertEquals("alpha77", ((Rec) db.getObject(p1)).sName + ((Rec) db.getObject(p1)).iAge);
		db.update(u, new int[] {p1}, "iAge,sName");
		assertEquals("zz", ((Rec) db.getObject(p1)).sName);
		// The "sys u" field list is expected to copy every field of the given object.
		db.update(r("omega", 5), new int[] {ps[0]}, "sys u");
		assertEquals(r("omega", 5).toString(), db.getObject(ps[0]).toString());
		db.updateArray(new Object[] {r("b2", 2), r("c2", 3)}, ps, "sName");
		assertEquals("[b2, c2]", names(db, ps));
		Rec nul = r("n", 6);
		nul.lb = null;
		int pn = db.addObject(nul);
		// A null Long field reads back as 0.
		assertEquals(Long.valueOf(0), ((Rec) db.getObject(pn)).lb);
		db.getColumn("lb").writeValuesFromString(nul, "42");
		db.getColumn("l").writeValuesFromString(nul, "42");
		assertEquals("42 42", nul.lb + " " + nul.l);
		// An empty string writes 0 into both the boxed and the primitive long field.
		db.getColumn("lb").writeValuesFromString(nul, "");
		db.getColumn("l").writeValuesFromString(nul, "");
		assertEquals("0 0", nul.lb + " " + nul.l);
		assertTrue(db.getLastChanged() >= before);
		// Position 19 does not exist and the delete still succeeds. Left are 2, 3, 20 and pn,
		// hence size 4.
		db.delete(new int[] {p1, 19});
		assertFalse(db.isPositionExisting(p1));
		assertTrue(db.isPositionExisting(20));
		assertEquals(4, db.size());
		assertTrue(db.getMaxSize() > 20);
		// With false only the deleted p1 is reported; with true the result also holds pn, which
		// was added after sec.
		assertArrayEquals(new int[] {p1}, db.getChangedPositions(sec, false));
		assertTrue(Arrays.stream(db.getChangedPositions(sec, true)).anyMatch(x -> x == pn));
		// A deleted position has timestamp 0.
		assertEquals(0, db.getTimeStamps(new int[] {p1})[0]);
	}

	static IDatabase sdb;

	/**
	 * Synchronized and lazy, so the rows are added once whichever of the three sharing tests runs
	 * first. Resulting positions: 1 alpha (iAge 10), 2 Beta (20), 3 beta2 (30), 4 gamma (40), 5
	 * delta (50).
	 */
	static synchronized IDatabase sdb() throws Exception {
		if (sdb == null) {
			sdb = db(SRec.class);
			sdb.add(rs(SRec.class, "alpha", "Beta", "beta2", "gamma", "delta"));
		}
		return sdb;
	}

	@Test
	public void search() throws Exception {
		IDatabase db = sdb();
		SRec t = new SRec();
		t.sName = "be";
		// A template with name "be" finds Beta and beta2, so this matching ignores case and needs
		// only the start of the name.
		assertArrayEquals(new int[] {2, 3}, sorted(db.search(t)));
		t = new SRec();
		t.iAge = 20;
		// Key "" holds the template and "sys c" the condition. iAge>20 leaves 30, 40 and 50, which
		// are positions 3, 4 and 5.
		assertArrayEquals(new int[] {3, 4, 5}, sorted(db.search(ht("", t, "sys c", "iAge>"))));
		// Values given as strings: iAge<20 gives position 1, sName=gamma gives position 4.
		assertArrayEquals(new int[] {1, 4}, sorted(db.search(ht("sys c", "iAge< or sName=", "iAge", "20", "sName", "gamma"))));
		assertArrayEquals(new int[] {4}, db.search(ht("sName", "gamma")));
		assertArrayEquals(new int[] {1, 2, 3, 5}, sorted(db.search(ht("sys c", "!sName=", "sName", "gamma"))));
		// iAge in {10,30} gives 1 and 3, sName=delta adds 5, and "!by=" with 3 then drops position
		// 3 (by=3 there), leaving {1,5}.
		assertArrayEquals(new int[] {1, 5}, sorted(db.search(ht("sys c", "(iAge= or sName=) and !by=",
			"iAge", new int[] {10, 30}, "sName", "delta", "by", "3"))));
		assertArrayEquals(new int[] {1, 4}, sorted(db.search(ht("sName", "alpha|gamma"))));
		// "like" finds "ET" inside Beta and beta2, so it matches any part of the value and ignores
		// case.
		assertArrayEquals(new int[] {2, 3}, sorted(db.search(ht("sys c", "sName like", "sName", "ET"))));
		assertArrayEquals(new int[] {4}, db.search(ht("sys c", "sName like%", "sName", "g")));
		assertArrayEquals(new int[] {1}, db.search(ht(".", ht("", new SRec(), "sName", "alpha"))));
		// Position 99 does not exist and is left out of the result.
		assertArrayEquals(new int[] {2, 4}, sorted(db.search(ht(".", new int[] {2, 4, 99}))));
		assertArrayEquals(new int[] {3}, db.search(ht("..", new int[] {3})));
		// iAge>30 leaves gamma and delta; "sys f" returns their sName values and "sys s" sorts
		// them, giving delta before gamma.
		assertArrayEquals(new String[] {"delta", "gamma"}, (String[]) db.searchAsObject(ht("sys c", "iAge>", "iAge", "30", "sys f", "sName", "sys s", "sName")));
		IColumn age = db.getColumn("iAge");
		assertArrayEquals(new int[] {2}, age.searchPositions(new int[] {20}, "="));
		// "like%" takes several prefixes at once; "be" and "beta" both match positions 2 and 3.
		assertArrayEquals(new int[] {2, 3}, sorted(db.getColumn("sName").searchPositions(new String[] {"be", "beta"}, "like%")));
		assertEquals(30.0, age.getSum(new int[] {1, 2}));
		assertArrayEquals(new int[] {10, 20}, (int[]) age.getArrayFromPositions(new int[] {1, 2}));
		Exception e = assertThrows(Exception.class, () -> db.search(ht("sys c", "(iAge= or sName=", "sName", "x")));
		assertTrue(e.getMessage().contains("Wrong number of braces"), e.getMessage());
		e = assertThrows(Exception.class, () -> db.getSortedPositions(new int[] {1, 2}, "nope"));
		assertTrue(e.getMessage().contains("Column not found: nope"), e.getMessage());
		e = assertThrows(Exception.class, () -> db.search(ht("sys c", "nope=", "sName", "x")));
		assertTrue(e.getMessage().contains("nope"), e.getMessage());
	}

	@Test
	public void sort() throws Exception {
		IDatabase db = sdb();
		int[] all = db.getExistingPositions();
		// Sorting by sName gives Beta, alpha, beta2, delta, gamma, so the upper-case B sorts
		// before every lower-case name.
		assertArrayEquals(new int[] {2, 1, 3, 5, 4}, db.search(ht("sys s", "sName")));
		assertArrayEquals(new int[] {5, 4, 3, 2, 1}, db.getSortedPositions(all, ht("sys s", "!iAge")));
		for (String col : new String[] {"sName", "c", "b", "d", "f", "l", "lb", "dt", "iAge", "sh", "by"})
			for (int dir = 1; dir > -2; dir -= 2) {
				int[] p = db.getSortedPositions(all, (dir < 0 ? "!" : "") + col);
				// The sorted result must be a permutation of all positions.
				assertArrayEquals(all, sorted(p), col);
				Object v = db.getColumn(col).getArrayFromPositions(p);
				for (int i = 1; i < p.length; i++)
					assertTrue(dir * ((Comparable) Array.get(v, i - 1)).compareTo(Array.get(v, i)) <= 0, col + dir);
			}
	}

	@Test
	public void searchesSeveralSmallValuesAndArrayTemplates() throws Exception {
		IDatabase db = sdb();
		// An array value matches any of its elements: by -128 is position 1 and by 4 is position
		// 4.
		assertArrayEquals(new int[] {1, 4}, sorted(db.search(ht("by", new byte[] {-128, 4}))));
		assertArrayEquals(new int[] {1, 4}, sorted(db.search(ht("sh", new short[] {-32768, 4}))));
		// 'b' and 'e' are the c values of indexes 1 and 4.
		assertArrayEquals(new int[] {1, 4}, sorted(db.search(ht("c", new char[] {'b', 'e'}))));
		SRec t = new SRec();
		t.ar = new int[] {3};
		// ar={i}, so the template array {3} matches only position 3.
		assertArrayEquals(new int[] {3}, db.search(t));
		IDatabase a = db(ARec.class);
		ARec x = new ARec();
		x.as = new String[] {"a", null};
		x.f = 1e8f;
		int p = a.addObject(x);
		x.f = 0; // a template with the array only
		assertArrayEquals(new int[] {p}, a.search(x));
		// Looks up the stored float 1e8 through its column directly.
		assertArrayEquals(new int[] {p}, a.getColumn("f").getPositionsFromArray(new float[] {1e8f}));
	}

	@Test
	public void listenerSeesEveryChangeAndDeleteKeepsItsPositions() throws Exception {
		IDatabase db = db(LRec.class);
		List<String> ev = new ArrayList<>();
		// Records every callback in order. deletingObjects reads position 2, so the expected list
		// shows that the deleting records are still readable there and that the read fires its own
		// getting and got events.
		db.setListener(new DatabaseAdapter() {
			public void addingObjects(int[] p, Object[] o) { ev.add("adding" + Arrays.toString(p) + o.length); }
			public void addedObjects(int[] p) { ev.add("added" + Arrays.toString(p)); }
			public void updatingObjects(int[] p, Object[] o, String f) { ev.add("updating" + Arrays.toString(p) + f); }
			public void updatedObjects(int[] p, Object[] o, String f) { ev.add("updated" + Arrays.toString(p) + f); }
			public void deletingObjects(int[] p) throws Exception {
				ev.add("deleting" + Arrays.toString(p));
				db.getObject(2);
			}
			public void deletedObjects(int[] p) { ev.add("deleted" + Arrays.toString(p)); }
			public void gettingObjects(int[] p) { ev.add("getting" + Arrays.toString(p)); }
			public void gotObjects(int[] p, Object[] o) { ev.add("got" + Arrays.toString(p) + ((Rec) o[0]).sName); }
		});
		int[] ps = db.add(rs(LRec.class, "a", "b", "c"));
		db.update(r("x", 9), new int[] {2}, "sName");
		db.getObjects(new int[] {3});
		db.delete(ps);
		assertEquals("[adding[1, 2, 3]3, added[1, 2, 3], updating[2]sName, updated[2]sName, getting[3], got[3]c,"
			+ " deleting[1, 2, 3], getting[2], got[2]x, deleted[1, 2, 3]]", ev.toString());
		assertEquals(0, db.size());
	}

	@Test
	public void transactionRollsBackBothDatabases() throws Exception {
		IDatabase a = db(TA.class), b = db(TB.class);
		a.add(rs(TA.class, "a1", "a2", "a3", "a4"));
		// Ties TB's database to a's transactions. The listener below writes to b and then throws,
		// and the asserts expect both changes undone: b stays empty, and a's names, sorted index
		// and search are unchanged.
		a.addTransactionedClass(TB.class);
		a.setListener(new DatabaseAdapter() {
			public void updatedObjects(int[] p, Object[] o, String f) throws Exception {
				b.addObject(r("b", 1));
				throw new Exception("stop");
			}
		});
		TA u = new TA();
		u.sName = "x";
		assertEquals("stop", assertThrows(Exception.class, () -> a.update(u, new int[] {1, 2, 3, 4}, "sName")).getMessage());
		a.setListener(null);
		assertEquals(0, b.size());
		assertEquals("[a1, a2, a3, a4]", names(a, a.getExistingPositions()));
		assertArrayEquals(new int[] {4, 3, 2, 1}, a.getSortedPositions(a.getExistingPositions(), "!sName"));
		assertArrayEquals(new int[] {2}, a.search(ht("sys c", "sName like%", "sName", "a2")));
	}

	@Test
	public void parentDatabaseHoldsInheritedFields() throws Exception {
		// Kid's inherited sName is expected in the parent database for Par, while Kid's own column
		// list holds only iAge; getObject brings both back together.
		IDatabase k = db(Kid.class);
		Kid x = new Kid();
		x.sName = "p";
		x.iAge = 5;
		int p = k.addObject(x);
		IDatabase par = k.getParentDatabase();
		assertEquals(Par.class, par.getClassOfObjects());
		assertEquals("p", ((Par) par.getObject(p)).sName);
		assertEquals("[iAge]", k.getColumnNamesWithValues(new int[] {p}, false).keySet().toString());
		Kid y = (Kid) k.getObject(p);
		assertEquals("p5", y.sName + y.iAge);
	}

	@Test
	public void largeStringUpdateKeepsSortedIndex() throws Exception {
		// 5000 names are renamed at once; search and sort must reflect the new values. "m0" is the
		// smallest of the new names, so ps[0] sorts first.
		IDatabase db = db(BRec.class);
		Object[] o = new Object[5000];
		for (int i = 0; i < o.length; i++) {
			o[i] = new BRec();
			((BRec) o[i]).sName = "n" + i;
		}
		int[] ps = db.add(o);
		for (int i = 0; i < o.length; i++)
			((BRec) o[i]).sName = "m" + i;
		db.updateArray(o, ps, "sName");
		assertArrayEquals(new int[] {ps[42]}, db.search(ht("sName", "m42")));
		assertEquals(ps[0], db.getSortedPositions(ps, "sName")[0]);
	}

	@Test
	public void checkKeepsValuesOfPositionsMissingFromIndex() throws Exception {
		// Empties the sorted index of the sName column by hand; check() must rebuild it with the
		// stored values, so the names and the search still work.
		IDatabase db = db(CRec.class);
		int[] ps = db.add(rs(CRec.class, "x", "y", "z"));
		ColumnSortable col = (ColumnSortable) db.getColumn("sName");
		col.vecSortedPositions.clear();
		col.check();
		assertEquals("[x, y, z]", names(db, ps));
		assertArrayEquals(new int[] {2}, db.search(ht("sName", "y")));
	}

	@Test
	public void sortableIntHandlesWideRanges() {
		// Values as far apart as Integer.MIN_VALUE and MAX_VALUE must still come out in order.
		assertArrayEquals(new int[] {Integer.MIN_VALUE, 0, Integer.MAX_VALUE}, new SortableInt().sort(new int[] {0, Integer.MAX_VALUE, Integer.MIN_VALUE}));
		assertArrayEquals(new int[] {-2000000000, 5, 2000000000}, new SortableInt().sort(new int[] {5, 2000000000, -2000000000}));
	}

	static String file(Class<?> c) {
		// Dots become underscores and the '$' of nested classes stays, giving the names used for
		// database files.
		return c.getName().replace('.', '_');
	}

	@Test
	public void persistence() throws Exception {
		// P1 is written once. P2 and P4 are updated and written twice more, so backups appear. P3
		// gets a transient change. A copy of all these files is then damaged and loaded in a new
		// JVM.
		IDatabase p1 = db(P1.class), p2 = db(P2.class), p3 = db(P3.class), p4 = db(P4.class);
		p1.add(rs(P1.class, "a", "b"));
		p2.add(rs(P2.class, "v1"));
		p4.add(rs(P4.class, "v1"));
		p3.add(rs(P3.class, "t1"));
		Database.writeDatabasesToFiles();
		assertTrue(new File("db/base_db/" + file(P1.class)).isFile());
		for (String v : new String[] {"v2", "v3"}) {
			Thread.sleep(5);
			p2.update(rs(P2.class, v)[0], new int[] {1}, "sName");
			p4.update(rs(P4.class, v)[0], new int[] {1}, "sName");
			Database.writeDatabasesToFiles();
		}
		// After the later writes, the backup folder holds both a base backup file and a "_1" file
		// for P2.
		assertTrue(new File("db/base_dbBackup/" + file(P2.class)).isFile());
		assertTrue(new File("db/base_dbBackup/" + file(P2.class) + "_1").isFile());
		((Database) p3).setMaxSize(200000); // a large database: the periodic saver writes only the changes
		p3.add(rs(P3.class, "t2"));
		File tr = new File("db/base_db/" + file(P3.class) + "_transient");
		// Waits up to 15 s until the periodic saver has put a file into P3's transient folder.
		TestServers.waitFor(() -> tr.list() != null && tr.list().length > 0, 15000);
		File work = new File("issue5-db");
		try (Stream<Path> s = Files.walk(Paths.get("db"))) {
			for (Path p : (Iterable<Path>) s::iterator)
				if (p.toFile().isFile() && p.toString().contains("DbTest$P")) {
					Path to = work.toPath().resolve(p);
					to.getParent().toFile().mkdirs();
					// Copies only the P-class files into issue5-db, keeping file attributes such
					// as modification times.
					Files.copy(p, to, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
				}
		}
		Files.write(work.toPath().resolve("db/base_db/" + file(P2.class)), "damaged".getBytes());
		Files.write(work.toPath().resolve("db/base_db/" + file(P4.class)), "damaged".getBytes());
		// P4 loses its main file and its newest backup, and P2 loses only its main file.
		Files.write(work.toPath().resolve("db/base_dbBackup/" + file(P4.class) + "_1"), "damaged".getBytes()); // the newest backup
		Process jvm = TestServers.startJvm(work, DbMain.class, P1.class.getName(), P2.class.getName(), P3.class.getName(), P4.class.getName());
		try {
			// Expected values: P1 loads as stored; P2 loads as v2 from a backup; P3 includes t2
			// from the transient files; P4 falls back to v1.
			assertEquals("[a, b]\n[v2]\n[t1, t2]\n[v1]\n", new String(Files.readAllBytes(work.toPath().resolve("result.txt"))));
		} finally {
			jvm.destroy();
		}
	}
}

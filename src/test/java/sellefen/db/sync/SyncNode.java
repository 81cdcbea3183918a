/*
 * Runs as a child JVM that reads one command per line from standard input and applies it either to
 * the databases of the nested classes A and B or to DatabaseSynchronizer settings. It prints "#n
 * result" with n counting input lines from 1, so the caller can match answers to commands. A
 * failed command answers "! message" and an unknown one "?". Synchronization results and filter
 * callbacks arrive separately through result() and Trace, so all printing goes through the
 * synchronized out.
 */
package sellefen.db.sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

import jalrenix.base.BaseObjectWithChilds;
import sellefen.as.server.ServerManager;
import sellefen.db.client.IDatabase;
import sellefen.db.server.Database.DatabaseSynchronizer;
import sellefen.db.server.Database.DatabaseSynchronizer.ExtendedSynchronisationFilterAdapter;
import sellefen.db.server.Database.DatabaseSynchronizer.ISynchronisationFilter;
import sellefen.db.server.Database.DatabaseSynchronizer.SynchronizationCommand;
import sellefen.db.server.Database.DatabaseSynchronizer.SynchronizationInfo;
import sellefen.rmi.server.RMIServlet;
import sellefen.testutil.ServerMain;
import sellefen.util.VectorOfIntegers;

/**
 * A server JVM driven line by line from System.in; answers "#n answer" to the n-th command, ends at EOF.
 * Commands: serve PORT LOGIN PASS | add C NAME.. | upd C POS NAME | del C POS | list C | id N | backup
 * | prio C N | filter C FILTER | listen | full | sync PORT USER PASS C:FLAGS.. (USER - for the default;
 * FLAGS: s send, r receive, digits reserve count, :FILTER the ClassInfo.sFilterClass).
 */
public final class SyncNode {
	public static class A {
		public String name;
	}
	public static class B {
		public String name;
	}

	/** passes the positions whose name does not start with "x" */
	public static class Pub implements ISynchronisationFilter {
		public Class getManagableClass() {
			return null;
		}
		/**
		 * Reads each position's object from A's database and keeps only those whose name does not
		 * start with "x"; the kept positions keep their input order.
		 */
		public int[] filterPositions(int[] ar) throws Exception {
			VectorOfIntegers v = new VectorOfIntegers();
			for (int p : ar)
				if (!((A) db("A").getObject(p)).name.startsWith("x"))
					v.add(p);
			return v.getArray();
		}
		public Hashtable getValues(int[] ar) {
			return null;
		}
	}

	/** prints its callbacks */
	public static class Trace extends ExtendedSynchronisationFilterAdapter {
		String tag = "";
		public void sendingRequest(SynchronizationInfo s) {
			out("CB sending" + tag + " " + s.arExistingPos.length);
		}
		public void sentRequest(SynchronizationInfo s) {
			out("CB sent" + tag + " " + s.arExistingPos.length);
		}
		public void receivingRequest(SynchronizationInfo s) {
			out("CB receiving" + tag);
		}
		public void receivedRequest(SynchronizationInfo s, SynchronizationInfo s2) {
			out("CB received" + tag);
		}
	}

	/**
	 * Synchronized so lines from callback threads and the command loop do not mix; flushed so each
	 * line is written out at once.
	 */
	static synchronized void out(String s) {
		System.out.println(s);
		System.out.flush();
	}

	/**
	 * Builds the binary name of a nested class, for example "A" becomes
	 * "sellefen.db.sync.SyncNode$A".
	 */
	static String cls(String c) {
		return SyncNode.class.getName() + "$" + c;
	}

	static IDatabase db(String c) throws Exception {
		return IDatabase.Factory.getDatabase(Class.forName(cls(c)));
	}

	static String list(String c) throws Exception {
		// A TreeMap orders the entries by position, giving answers like "{1=a1, 2=a2}".
		TreeMap<Integer, String> m = new TreeMap<>();
		for (int p : db(c).getExistingPositions()) {
			Object o = db(c).getObject(p);
			m.put(p, (String) o.getClass().getField("name").get(o));
		}
		return m.toString();
	}

	public static void main(String[] args) throws Exception {
		BaseObjectWithChilds.setIsRunningOnServer(true);
		// Opens both databases before READY, so they exist before any command or incoming sync.
		db("A");
		db("B");
		out("READY");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// n grows for every line, including unknown and failing commands, which keeps it in step
		// with the caller's count.
		for (int n = 1; (line = in.readLine()) != null; n++) {
			String[] a = line.split(" ");
			String r = "ok";
			try {
				switch (a[0]) {
				case "serve":
					ServerManager.addService(Integer.parseInt(a[1]), ServerMain.passwordListener(a[2], a[3]), new RMIServlet());
					break;
				case "add":
					// Each word after the class name becomes one new object; the answer is the
					// positions the database assigned.
					Object[] o = new Object[a.length - 2];
					for (int i = 0; i < o.length; i++) {
						o[i] = Class.forName(cls(a[1])).getConstructor().newInstance();
						o[i].getClass().getField("name").set(o[i], a[i + 2]);
					}
					r = Arrays.toString(db(a[1]).add(o));
					break;
				case "upd":
					Object u = Class.forName(cls(a[1])).getConstructor().newInstance();
					u.getClass().getField("name").set(u, a[3]);
					db(a[1]).update(u, new int[] { Integer.parseInt(a[2]) }, "name");
					break;
				case "del":
					db(a[1]).delete(new int[] { Integer.parseInt(a[2]) });
					break;
				case "list":
					r = list(a[1]);
					break;
				case "id":
					DatabaseSynchronizer.setDatabaseId(Integer.parseInt(a[1]));
					break;
				case "backup":
					DatabaseSynchronizer.setBackupMode();
					break;
				case "prio":
					DatabaseSynchronizer.setSynchronisationPriorityPercent(cls(a[1]), Byte.parseByte(a[2]));
					break;
				case "filter":
					ISynchronisationFilter f = (ISynchronisationFilter) Class.forName(cls(a[2])).getConstructor().newInstance();
					// The tag is the class name, so callbacks print lines such as "CB sentA 2".
					if (f instanceof Trace)
						((Trace) f).tag = a[1];
					DatabaseSynchronizer.setSynchronisationFilter(cls(a[1]), f);
					break;
				case "listen":
					DatabaseSynchronizer.setSynchronisationListener(h -> out("LISTEN " + ((Hashtable) h).size()));
					break;
				case "full":
					DatabaseSynchronizer.makeFullSync();
					break;
				case "sync":
					SynchronizationCommand cmd = new SynchronizationCommand();
					cmd.lFrequencyMillis = 2000;
					// Arguments from the fifth word on are "CLASS:FLAGS[:FILTER]". For example
					// "A:sr3" means send, receive, reserve count 3 and no filter; removing all
					// non-digits from "sr3" leaves "3".
					for (int i = 4; i < a.length; i++) {
						String[] c = a[i].split(":");
						SynchronizationCommand.ClassInfo info = new SynchronizationCommand.ClassInfo();
						info.bSend = c[1].contains("s");
						info.bReceive = c[1].contains("r");
						String d = c[1].replaceAll("\\D", "");
						info.iReserveCount = d.isEmpty() ? 0 : Integer.parseInt(d);
						info.sFilterClass = c.length > 2 ? cls(c[2]) : null;
						cmd.htClassNameWithClassInfo.put(cls(c[0]), info);
					}
					String host = "127.0.0.1:" + a[1];
					// A user of "-" uses the overload without a user name.
					if (a[2].equals("-"))
						DatabaseSynchronizer.synchronizeDatabases(host, cmd, a[3], SyncNode::result);
					else
						DatabaseSynchronizer.synchronizeDatabases(host, cmd, a[2], a[3], SyncNode::result);
					break;
				default:
					r = "?";
				}
			} catch (Exception ex) {
				r = "! " + ex.getMessage();
			}
			out("#" + n + " " + r);
		}
		System.exit(0);
	}

	static void result(Object o) {
		// Errors print as "R! ..."; otherwise the table maps each Class to its int[] positions,
		// printed per class as in "R A [1, 2]".
		if (o instanceof Throwable) {
			out("R! " + o);
			return;
		}
		Hashtable h = (Hashtable) o;
		for (Object k : h.keySet())
			out("R " + ((Class) k).getSimpleName() + " " + Arrays.toString((int[]) h.get(k)));
	}
}

/*
 * Starts SyncNode JVMs, each in its own new directory, writes commands to their standard input and
 * reads their answers from out.txt in that directory. Before each test a main node serves on a
 * free port with user SYS_DB and password pw, and further nodes synchronize with it. Every wait
 * polls for at most WAIT milliseconds, and all started nodes are destroyed after each test.
 */
package sellefen.db.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sellefen.testutil.TestServers;

public class SyncTest {
	static final long WAIT = 12000;
	final List<Node> nodes = new ArrayList<>();
	Node main;
	int port;

	class Node {
		final File dir;
		final Process p;
		final Writer w;
		/**
		 * Counts the commands sent; it must stay equal to SyncNode's line counter, so every
		 * written command must go through ask.
		 */
		int n;

		Node(String name) throws Exception {
			dir = new File("issue6-" + name + "-" + System.nanoTime());
			p = TestServers.startJvm(dir, SyncNode.class);
			w = new OutputStreamWriter(p.getOutputStream());
			nodes.add(this);
		}

		String out() throws Exception {
			File f = new File(dir, "out.txt");
			return f.exists() ? Files.readString(f.toPath()) : "";
		}

		String ask(String cmd) throws Exception {
			w.write(cmd + "\n");
			w.flush();
			// The trailing space keeps "#1 " from matching the answer "#10 ...".
			String tag = "#" + ++n + " ";
			return TestServers.waitFor(() -> out().lines().filter(l -> l.startsWith(tag)).findFirst()
				.map(l -> l.substring(tag.length())).orElse(null), WAIT);
		}

		/** waits until the command answers the expected text */
		void await(String cmd, String expected) throws Exception {
			// Resends the command on every poll; each resend uses up a new answer number.
			TestServers.waitFor(() -> ask(cmd).equals(expected), WAIT);
		}

		void awaitOut(String text) throws Exception {
			TestServers.waitFor(() -> out().contains(text), WAIT);
		}
	}

	@BeforeEach
	void startMain() throws Exception {
		main = new Node("main");
		port = TestServers.freePort();
		assertEquals("ok", main.ask("serve " + port + " SYS_DB pw"));
	}

	@AfterEach
	void stop() {
		nodes.forEach(n -> n.p.destroy());
	}

	Node second(String sync) throws Exception {
		Node s = new Node("second");
		assertEquals("ok", s.ask("sync " + port + " " + sync));
		return s;
	}

	@Test
	void mainToSecond() throws Exception {
		assertEquals("[1, 2]", main.ask("add A a1 a2"));
		// "-" selects the default user, "pw" is the password and "A:r" receives class A only.
		Node s = second("- pw A:r");
		s.await("list A", "{1=a1, 2=a2}");
		s.awaitOut("R A [1, 2]");
	}

	@Test
	void extendedAdapterGetsCallbacksAndPassesPositions() throws Exception {
		main.ask("add A a1 a2");
		Node s = second("- pw A:r:Trace");
		s.await("list A", "{1=a1, 2=a2}");
		s.awaitOut("CB sent 2");
		assertTrue(s.out().contains("CB sending"));
		main.awaitOut("CB received");
		assertTrue(main.out().contains("CB receiving"));
	}

	@Test
	void secondToMainWithReservedPositions() throws Exception {
		main.ask("add A m1 m2");
		Node s = new Node("second"), noId = new Node("noid");
		s.ask("id 7");
		s.ask("sync " + port + " - pw A:sr3");
		noId.ask("sync " + port + " - pw A:sr3");
		// Adding is retried until the answer starts with "[", because it fails until the
		// reservation has been made.
		String added = TestServers.waitFor(() -> {
			String r = s.ask("add A s1 s2");
			return r.startsWith("[") ? r : null;
		}, WAIT);
		// Three positions were reserved and two are used, so four more names fail.
		assertEquals("! Reservation failed, please connect to main server. (SyncNode$A)", s.ask("add A s3 s4 s5 s6"));
		String m3 = main.ask("add A m3");
		// The reservation gave s positions 3, 4 and 5; s used 3 and 4, so main's next add skips
		// the still reserved 5 and gets 6.
		assertEquals("[3, 4] [6]", added + " " + m3);
		main.await("list A", "{1=m1, 2=m2, 3=s1, 4=s2, 6=m3}");
		s.await("list A", "{1=m1, 2=m2, 3=s1, 4=s2, 6=m3}");
		// This node never set a database id, so its reservation fails.
		noId.awaitOut("R! Can not make reservation. Please set at first the DATABASE_ID. (SyncNode$A)");
	}

	@Test
	void updatesBothWaysAndDeletes() throws Exception {
		main.ask("add A a1 a2 a3");
		Node s = second("- pw A:sr"), sendOnly = second("- pw B:s");
		sendOnly.ask("add B s1 s2");
		s.await("list A", "{1=a1, 2=a2, 3=a3}");
		main.ask("upd A 1 b1");
		main.ask("del A 3");
		main.await("list B", "{1=s1, 2=s2}");
		sendOnly.ask("del B 1");
		s.await("list A", "{1=b1, 2=a2}");
		s.ask("upd A 2 b2");
		main.await("list A", "{1=b1, 2=b2}");
		main.await("list B", "{2=s2}");
	}

	@Test
	void filtersRestrictSentPositions() throws Exception {
		main.ask("add A p1 x1 p2");
		// The filter is set in the receiving node's ClassInfo; below it is set on main instead,
		// with the same result that x1 is left out.
		second("- pw A:r:Pub").await("list A", "{1=p1, 3=p2}");
		main.ask("filter A Pub");
		second("- pw A:r").await("list A", "{1=p1, 3=p2}");
	}

	@Test
	void prioritiesListenerAndFullSync() throws Exception {
		assertEquals("! Priority % schould be between 0 and 100", main.ask("prio A 101"));
		assertEquals("! Priority % schould be between 0 and 100", main.ask("prio A -1"));
		main.ask("prio A 100");
		main.ask("filter A Trace");
		main.ask("filter B Trace");
		main.ask("listen");
		main.ask("add A a1 a2");
		Node s = new Node("second");
		s.ask("filter A Trace");
		s.ask("sync " + port + " - pw A:r B:r");
		s.awaitOut("CB sentA 2");
		String out = main.out();
		// With A at priority 100, main receives A before B.
		assertTrue(out.contains("LISTEN") && out.indexOf("CB receivingA") < out.indexOf("CB receivingB"), out);
		s.ask("full");
		s.awaitOut("CB sendingA 2");
	}

	@Test
	void backupOnlyReceives() throws Exception {
		Node s = new Node("backup");
		s.ask("backup");
		s.ask("sync " + port + " - pw A:r");
		main.ask("add A a1");
		s.await("list A", "{1=a1}");
		// In backup mode local changes are refused: add answers [0], and the update and delete
		// leave the list as it was.
		assertEquals("[0]", s.ask("add A z"));
		s.ask("upd A 1 z");
		s.ask("del A 1");
		assertEquals("{1=a1}", s.ask("list A"));
		main.ask("upd A 1 b1");
		s.await("list A", "{1=b1}");
	}

	@Test
	void resumesWhenMainServerIsBack() throws Exception {
		// Nothing serves this port yet, so the first sync fails with a ConnectException and the
		// node is expected to retry until main serves there.
		int later = TestServers.freePort();
		main.ask("add A a1");
		Node s = new Node("second");
		s.ask("sync " + later + " - pw A:r");
		s.awaitOut("R! java.net.ConnectException");
		main.ask("serve " + later + " SYS_DB pw");
		s.await("list A", "{1=a1}");
	}

	@Test
	void authenticatesWithTheListenersPassword() throws Exception {
		main.ask("add A a1");
		// One node logs in with an explicit user name; the other uses a wrong password, gets an
		// error result and receives nothing.
		Node user = second("SYS_DB_user pw A:r"), wrong = second("- bad A:r");
		user.await("list A", "{1=a1}");
		wrong.awaitOut("R! ");
		assertEquals("{}", wrong.ask("list A"));
	}
}

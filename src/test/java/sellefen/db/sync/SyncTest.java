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
			String tag = "#" + ++n + " ";
			return TestServers.waitFor(() -> out().lines().filter(l -> l.startsWith(tag)).findFirst()
				.map(l -> l.substring(tag.length())).orElse(null), WAIT);
		}

		/** waits until the command answers the expected text */
		void await(String cmd, String expected) throws Exception {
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
}

/*
 * Tests ConnectionToServer against a service whose servlet prefixes "re:" and throws a
 * HandledException for "fail". The Listener counts reads and writes, blocks every IP while blocked
 * is set and gives password "pw" only for logins starting with "user-SYS_COMP-" from 127.0.0.1.
 * Because the wait time is a minute, asynchronous sends stay queued until a synchronous call or
 * flush, and replies without their own processor go to the default processor, which collects them
 * in defaults.
 */
package sellefen.as;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IConnectionToServer;
import sellefen.as.server.ISocketProcessorListener;
import sellefen.as.server.ServerManager;
import sellefen.as.server.SocketProcessor;
import sellefen.testutil.TestServers;
import sellefen.util.HandledException;
import sellefen.util.JSONElement;

public class ConnectionToServerTest {
	static String host;
	static final AtomicInteger reads = new AtomicInteger(), writes = new AtomicInteger();
	static volatile boolean blocked;
	static final List<Object> defaults = new CopyOnWriteArrayList<>();

	static class Listener implements ISocketProcessorListener {
		public void onReadFromIP(String sIP, byte[] ar) {
			reads.incrementAndGet();
		}
		public void onWriteToIP(String sIP, byte[] ar, String sRest) {
			writes.incrementAndGet();
		}
		public boolean isIpBlocked(String sIP) {
			return blocked;
		}
		public String getPassword(String sLogin, String sIP) {
			// connect() logs in as "user" with "pw" and is accepted, so the login arriving here
			// carries that prefix.
			return sLogin.startsWith("user-SYS_COMP-") && sIP.equals("127.0.0.1") ? "pw" : null;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		int port = TestServers.freePort();
		ServerManager.addService(port, new Listener(), req -> {
			String s = new String(req);
			if (s.equals("fail"))
				throw new HandledException("boom");
			return ("re:" + s).getBytes();
		});
		host = "127.0.0.1:" + port;
		ConnectionToServer.setWaitTime(60000); // the bufferiser sends only when asked
		ConnectionToServer.setDefaultProcessor(o -> {
			if (o instanceof byte[])
				defaults.add(new String((byte[]) o));
		});
	}

	static IConnectionToServer connect() throws Exception {
		return ConnectionToServer.getConnectionToServer(host, "user", "pw");
	}

	@Test
	public void synchronAndBatchedAsynchronCalls() throws Exception {
		IConnectionToServer c = connect();
		assertEquals("re:a", new String(c.sendToServerSynchron("a".getBytes())));
		assertTrue(writes.get() > 0);
		List<String> got = new CopyOnWriteArrayList<>();
		int before = reads.get();
		c.sendToServerAsynchron("b".getBytes(), o -> got.add(new String((byte[]) o)));
		c.sendToServerAsynchron("c".getBytes());
		assertEquals("re:d", new String(c.sendToServerSynchron("d".getBytes())));
		// b, c and d went out together: the server counted one read for all three.
		assertEquals(before + 1, reads.get());
		assertEquals(List.of("re:b"), got);
		// c had no processor of its own, so its reply reached the default processor.
		assertEquals(List.of("re:c"), defaults);
		c.sendToServerAsynchron("e".getBytes(), o -> got.add(new String((byte[]) o)));
		// flush sends the queued e without any synchronous call.
		c.flush();
		assertEquals(List.of("re:b", "re:e"), got);
	}

	@Test
	public void servletExceptionArrivesAsException() throws Exception {
		// The servlet's HandledException is raised again on the client with the same message.
		HandledException e = assertThrows(HandledException.class, () -> connect().sendToServerSynchron("fail".getBytes()));
		assertEquals("boom", e.getMessage());
	}

	@Test
	public void wrongPasswordAndBlockedIpAreRefused() throws Exception {
		IConnectionToServer bad = ConnectionToServer.getConnectionToServer(host, "user", "wrong");
		assertThrows(HandledException.class, () -> bad.sendToServerSynchron("a".getBytes()));
		// While isIpBlocked answers true the call fails; after finally unblocks, the next call
		// shows the server still answers.
		blocked = true;
		try {
			assertThrows(Exception.class, () -> connect().sendToServerSynchron("a".getBytes()));
		} finally {
			blocked = false;
		}
		assertEquals("re:a", new String(connect().sendToServerSynchron("a".getBytes())));
	}

	@Test
	public void requestPropertiesAndJson() throws Exception {
		// The parser splits on &, turns SYS_AMPERSAND back into &, gives a bare key an empty value
		// and flattens a URL-encoded JSON object into its leaf keys, so the nested n becomes "n" =
		// "5".
		Properties p = ConnectionToServer.getRequestProperties("a=1&b=xSYS_AMPERSANDy&flag&"
			+ URLEncoder.encode("{\"nested\":{\"n\":5},\"s\":\"t\"}", StandardCharsets.UTF_8));
		Properties want = new Properties();
		want.putAll(java.util.Map.of("a", "1", "b", "x&y", "flag", "", "n", "5", "s", "t"));
		assertEquals(want, p);
		// Bytes before the first brace are skipped, so "xx" does not stop the parse.
		assertEquals("v", new JSONElement("xx{\"k\":\"v\"}".getBytes()).getString("k"));
	}

	@Test
	public void callUrlFetchesAPath() throws Exception {
		SocketProcessor.addServletMapping("hi", AppServerHttp.descriptor(req -> ("hi " + new String(req)).getBytes(), 0));
		assertEquals("hi you", new String(ConnectionToServer.callUrl(host + "/hi?you")));
		// callUrl takes a comma-separated host list and throws ConnectException when none of the
		// freshly chosen unused ports accepts.
		String twoDeadHosts = "127.0.0.1:" + TestServers.freePort() + ",127.0.0.1:" + TestServers.freePort();
		assertThrows(ConnectException.class, () -> ConnectionToServer.callUrl(twoDeadHosts));
	}
}

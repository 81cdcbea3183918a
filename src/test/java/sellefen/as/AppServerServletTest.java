/*
 * Tests servlet dispatch through one mapping "echo" whose descriptor reads the static fields max
 * and filter on every request and records the last exchange in responded. ECHO counts its calls
 * and reports request path, caller IP and X-Test header in an X-Seen header. Two services on free
 * ports let one port proxy to the other. Tests that change the shared fields, proxies or mappings
 * restore them in finally.
 */
package sellefen.as;

import static org.junit.jupiter.api.Assertions.*;
import static sellefen.as.AppServerHttp.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.as.client.IServlet;
import sellefen.as.server.IServletDescriptor;
import sellefen.as.server.ServerManager;
import sellefen.as.server.SocketProcessor;
import sellefen.testutil.TestServers;

public class AppServerServletTest {
	static int port, port2;
	/**
	 * volatile because server threads read and write these while the test thread sets and checks
	 * them; -1 is the read limit every test restores.
	 */
	static volatile int max = -1, calls;
	static volatile String filter, responded;

	static final IServlet ECHO = req -> {
		calls++;
		SocketProcessor.setHeader("X-Seen", SocketProcessor.getRequestPath() + "|" + SocketProcessor.getRequestIP() + "|"
			+ SocketProcessor.getRequestProperty("X-Test"));
		SocketProcessor.setContentType("text/plain");
		return ("got:" + new String(req)).getBytes();
	};

	static final IServletDescriptor DESC = new IServletDescriptor() {
		public IServlet getServlet() {
			return ECHO;
		}
		public String getIPFilter() {
			return filter;
		}
		public void onResponse(byte[] message, byte[] reponse) {
			responded = new String(message) + ">" + new String(reponse);
		}
		public int getMaxReadBytes() {
			return max;
		}
	};

	@BeforeAll
	static void start() throws Exception {
		SocketProcessor.addServletMapping("echo", DESC);
		port = TestServers.freePort();
		ServerManager.addService(port);
		port2 = TestServers.freePort();
		ServerManager.addService(port2);
	}

	@Test
	public void getAndPostReachTheServlet() throws Exception {
		String r = get(port, "/echo?a=1&b=two");
		assertEquals("got:a=1&b=two", body(r));
		assertTrue(r.contains("X-Seen: echo|127.0.0.1|yes\n"), r);
		assertTrue(r.contains("content-type: text/plain\n"), r);
		// onResponse received the query string as the message and the servlet's full reply as the
		// response.
		assertEquals("a=1&b=two>got:a=1&b=two", responded);
		// POST hands the body to the servlet just as GET hands over the query.
		assertEquals("got:p=3", body(call(port, "POST", "/echo", "p=3")));
		// Mappings can be added while the services run.
		SocketProcessor.addServletMapping("other", descriptor(req -> ("other:" + new String(req)).getBytes(), 0));
		assertEquals("other:p=3", body(call(port, "POST", "/other", "p=3")));
	}

	@Test
	public void maxReadBytesCutsTheRequest() throws Exception {
		max = 3;
		try {
			// With a limit of 3 only "abc" of the query "abcdef" reaches the servlet.
			assertEquals("got:abc", body(get(port, "/echo?abcdef")));
		} finally {
			max = -1;
		}
	}

	@Test
	public void ipFilterLetsListedPrefixIn() throws Exception {
		// The filter is a comma-separated list of IP prefixes; "127.0." admits the local caller,
		// while "10." alone refuses it with a message in the body and without calling the servlet,
		// as the unchanged call count shows.
		filter = "10.1., 127.0.";
		assertEquals("got:x", body(get(port, "/echo?x")));
		filter = "10.";
		int before = calls;
		try {
			assertTrue(body(get(port, "/echo?x")).contains("Connection from IP 127.0.0.1 is not allowed"));
			assertEquals(before, calls);
		} finally {
			filter = null;
		}
	}

	@Test
	public void proxyForwardsGetAndPost() throws Exception {
		// "px/" forwards to the second port, "alias" maps to the local /echo, and the null prefix
		// catches any other path by appending it to "/echo?", so /any arrives as query "any".
		SocketProcessor.addProxy("px/", "http://127.0.0.1:" + port2);
		SocketProcessor.addProxy("alias", "/echo");
		try {
			String r = get(port, "/px/echo?q=1");
			assertEquals("got:q=1", body(r));
			// Through the proxy the X-Test header arrives as null, and the X-Seen line comes back
			// with no space after the colon.
			assertTrue(r.contains("X-Seen:echo|127.0.0.1|null"), r);
			assertEquals("got:p=4", body(call(port, "POST", "/px/echo", "p=4")));
			assertEquals("got:x=1", body(get(port, "/alias?x=1")));
			SocketProcessor.addProxy(null, "/echo?");
			assertEquals("got:any", body(get(port, "/any")));
		} finally {
			SocketProcessor.removeProxy("px/");
			SocketProcessor.removeProxy("alias");
			SocketProcessor.removeProxy(null);
		}
		// With the proxies removed, /px/ matches nothing and gives 404.
		assertTrue(get(port, "/px/echo?q=1").startsWith("HTTP/1.0 404"));
	}

	@Test
	public void removedMappingIsNotFound() throws Exception {
		// finally re-adds the mapping because the other tests use it.
		SocketProcessor.removeServletMapping("echo");
		try {
			assertTrue(get(port, "/echo?x").startsWith("HTTP/1.0 404"));
		} finally {
			SocketProcessor.addServletMapping("echo", DESC);
		}
	}
}

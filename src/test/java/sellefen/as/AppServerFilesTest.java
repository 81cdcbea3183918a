/*
 * Checks the static file service of the application server over raw HTTP/1.0. Before all tests it
 * writes a few files into SocketProcessor.WEB_FOLDER, one file just outside it, and opens a
 * service on a free port. The tests check content types, folder redirects to index.html, the 404
 * cases and the static switch that disables the service, and that a port closed with exitService
 * can be opened again.
 */
package sellefen.as;

import static org.junit.jupiter.api.Assertions.*;
import static sellefen.as.AppServerHttp.*;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.as.server.ServerManager;
import sellefen.as.server.SocketProcessor;
import sellefen.testutil.TestServers;

public class AppServerFilesTest {
	static int port;

	static void put(String name, String text) throws Exception {
		File f = new File(SocketProcessor.WEB_FOLDER, name);
		// Names may contain subfolders, so parent folders are created first.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@BeforeAll
	static void start() throws Exception {
		for (String n : new String[] { "index.html", "a.html", "s.css", "j.js", "d.pdf", "sub/index.html", "sub/deep/index.html" })
			put(n, "content of " + n);
		// Placed one level above the web folder so the test can check that "/../secret.txt" is
		// refused.
		Files.writeString(new File(SocketProcessor.WEB_FOLDER, "../secret.txt").toPath(), "secret");
		port = TestServers.freePort();
		ServerManager.addService(port);
	}

	@Test
	public void servesFilesWithTheirContentTypes() throws Exception {
		String[][] cases = { { "a.html", "text/html" }, { "s.css", "text/css" }, { "j.js", "application/javascript" },
			{ "d.pdf", "application/pdf" } };
		for (String[] c : cases) {
			String r = get(port, "/" + c[0]);
			assertTrue(r.startsWith("HTTP/1.0 200 OK"), r);
			// Header lines end with a bare newline, which the check here and the blank-line split
			// in body rely on.
			assertTrue(r.contains("content-type: " + c[1] + "\n"), r);
			assertEquals("content of " + c[0], body(r));
		}
	}

	@Test
	public void folderRefreshesToItsIndexByAbsoluteUrl() throws Exception {
		// A folder path, with or without a trailing slash, answers with a Refresh header to its
		// index.html by an absolute URL; the second request then fetches that file.
		String[][] cases = { { "/", "/index.html" }, { "/sub/", "/sub/index.html" }, { "/sub/deep", "/sub/deep/index.html" } };
		for (String[] c : cases) {
			assertTrue(get(port, c[0]).contains("Refresh: 0; url=" + c[1] + "\n"), c[0]);
			assertEquals("content of " + c[1].substring(1), body(get(port, c[1])));
		}
	}

	@Test
	public void missingEscapingAndDisabledAre404() throws Exception {
		assertTrue(get(port, "/missing.html").startsWith("HTTP/1.0 404"));
		// A path leaving the web folder gets 404, and the reply contains nothing of the outside
		// file.
		String r = get(port, "/../secret.txt");
		assertTrue(r.startsWith("HTTP/1.0 404") && !r.contains("secret"), r);
		// bFileServiceDisabled is static and shared, so finally resets it for the other tests.
		SocketProcessor.bFileServiceDisabled = true;
		try {
			r = get(port, "/a.html");
			assertTrue(r.startsWith("HTTP/1.0 404") && r.endsWith("File service disabled"), r);
		} finally {
			SocketProcessor.bFileServiceDisabled = false;
		}
	}

	@Test
	public void exitServiceClosesThePortAndItCanStartAgain() throws Exception {
		int p = TestServers.freePort();
		ServerManager.addService(p);
		assertEquals("content of a.html", body(get(p, "/a.html")));
		ServerManager.exitService(p);
		// Polls up to 5 s until a connection to the port is refused, then opens the same port
		// again.
		TestServers.waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", p)) {
				return false;
			} catch (ConnectException e) {
				return true;
			}
		}, 5000);
		ServerManager.addService(p);
		assertEquals("content of a.html", body(get(p, "/a.html")));
		ServerManager.exitService(p);
	}
}

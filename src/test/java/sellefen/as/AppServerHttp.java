/*
 * Helpers for the app-server tests. call sends one HTTP/1.0 request with an X-Test header and an
 * optional body and reads until the socket closes; get is call without a body; body cuts a reply
 * after its first blank line; descriptor wraps a servlet with a fixed read limit.
 */
package sellefen.as;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.net.Socket;

import sellefen.as.client.IServlet;
import sellefen.as.server.IServletDescriptor;

/** Raw HTTP/1.0 over a socket, so paths reach the server as written. */
final class AppServerHttp {
	static String call(int port, String method, String path, String body) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// Content-Length counts characters, which equals bytes because ISO-8859-1 writes each
			// char as one byte.
			String len = body == null ? "" : "Content-Length: " + body.length() + "\r\n";
			s.getOutputStream().write((method + " " + path + " HTTP/1.0\r\nX-Test: yes\r\n" + len + "\r\n"
				+ (body == null ? "" : body)).getBytes(ISO_8859_1));
			// readAllBytes returns only when the server closes the socket, so call blocks until
			// then.
			return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	static String get(int port, String path) throws Exception {
		return call(port, "GET", path, null);
	}

	static String body(String reply) {
		// Without a blank line indexOf gives -1, and substring(1) returns the reply minus its
		// first character.
		return reply.substring(reply.indexOf("\n\n") + 2);
	}

	/** A servlet open to every IP, with no response hook. */
	static IServletDescriptor descriptor(IServlet servlet, int maxReadBytes) {
		return new IServletDescriptor() {
			public IServlet getServlet() {
				return servlet;
			}
			public String getIPFilter() {
				return null;
			}
			public void onResponse(byte[] message, byte[] reponse) {
			}
			public int getMaxReadBytes() {
				return maxReadBytes;
			}
		};
	}
}

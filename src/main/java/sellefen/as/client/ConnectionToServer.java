/*
 * Sends byte payloads to an application server over HTTP and returns the replies, with one
 * connection object cached per host string and user. Asynchronous sends are queued in a bufferiser
 * that later calls process with a batch, while synchronous sends pop the pending batch and append
 * the caller's data. Each batch is serialized, zipped and XORed with a server key that a login
 * request fetches on first use, then posted; the reply is reversed the same way and split so each
 * answer reaches the processor queued with its data. URLByteSender runs each request on a pool
 * thread while the caller waits, moves to the next listed host on failure and reports progress as
 * Integer values to the default processor. Replies that begin with the system header become
 * exceptions, which make the connection reload its key and possibly retry.
 */
package sellefen.as.client;

import sellefen.util.Bufferiser;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IExitable;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.JSONElement;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

/**
 * Connection to the application server.
 */
public final class ConnectionToServer implements IProcessorWithoutReturn, IConnectionToServer {
	//RSA login prohibited by default:
	public static boolean bRsaLogin = false;
	/**
	 * Taken from the URLByteSender cache, so connections with the same host string share one
	 * sender.
	 */
	private transient URLByteSender sender;
	/**
	 * Null until loadServerKey succeeds; sendAndGetSynchronAnswer loads it lazily and reloads it
	 * after a system-message reply.
	 */
	private transient byte[] arServerKey;
	/**
	 * Built by recreateBufferiser with this object as its target, so queued pairs come back
	 * through process as an Object[] batch; it is also cast to Bufferiser and IExitable.
	 */
	private IProcessorWithoutReturn bufferiser;
	/**
	 * User name and password are compared in getConnectionToServer to decide reuse; the password
	 * bytes also XOR the key reply in loadServerKey.
	 */
	private transient String sUserName;
	private transient String sPassword;
	/**
	 * key: sHostnameAndPort
	 * value: ConnectionToServer
	 */
	private static final Hashtable htHostNameAndPortWithConection = new Hashtable();
	/**
	 * Marks system messages both in the login request and in server replies; getSysMessage
	 * compares against it byte by byte.
	 */
	private static final byte[] SYS_HEADER = new String("$$SYS$$").getBytes();
	/**
	 * Receives progress Integers, exceptions from queued sends and answers queued without their
	 * own processor; the initial one discards everything.
	 */
	static IProcessorWithoutReturn defaultProcessor = new IProcessorWithoutReturn() {
		public void process(Object par) {
			//do nothing
		}
	};
	/**
	 * Header holding the reply length when the content length is not given
	 */
	public static final String LENGTH_NAME = "l";
	/**
	 * Milliseconds
	 */
	public static final int CONNECTION_TIMEOUT = 60000;
	/**
	 * Last RSA password the server refused; loadServerKey will not send the same value again, so a
	 * repeated wrong password fails locally.
	 */
	private transient String sOldRsaPassword = "";
	private static long WAIT_TIME = 3000;
	/**
	 * Holds the wait time the bufferiser was last built with, so process can notice a setWaitTime
	 * change.
	 */
	private static long LAST_WAIT_TIME = WAIT_TIME;
	/**
	 * Separates the user name from the local host name in the login string.
	 */
	public static final String COMP_DELIMITER = "-SYS_COMP-";
	public static final String KEY_NAME = "k";
	/** Content-Type */
	public static final String CONTENT_TYPE = "content-type";

	/**
	 * Private; instances are obtained through getConnectionToServer, which caches them.
	 */
	private ConnectionToServer(String sHostnameAndPort, String sUserName, String sPassword)
			throws Exception {
		this.sUserName = sUserName;
		this.sPassword = sPassword;
		sender = URLByteSender.getURLByteSender(sHostnameAndPort);
		recreateBufferiser();
	}

	private void recreateBufferiser() {
		// The bufferiser interval is never below 1000 ms even though WAIT_TIME is already clamped.
		bufferiser = Bufferiser.create(this, false, true, Math.max(1000, WAIT_TIME));
	}

	/**
	 * defaultProcessor receives through <b>process</b>:
	 * 1) <b>byte[]</b> answers to asynchron requests sent without own processor.
	 * 2) the exception, if it's impossible to send to the server.
	 * 3) <b>java.lang.Integer</b> with the progress of connecting (0 <= value <= 100).
	 * 
	 * @param processor
	 *            IProcessorWithoutReturn
	 */
	public static void setDefaultProcessor(IProcessorWithoutReturn processor) {
		defaultProcessor = processor;
	}

	public static IProcessorWithoutReturn getDefaultProcessor() {
		return defaultProcessor;
	}

	/**
	 * Constrains: {@link #WAIT_TIME} is kept between 1000 and {@link #CONNECTION_TIMEOUT}.
	 * 
	 * @param lWaitTime
	 *            milliseconds
	 */
	public static void setWaitTime(long lWaitTime) {
		// Example: 500 becomes 1000 and 90000 becomes 60000. The bufferiser is not rebuilt here;
		// process does that on the next batch.
		WAIT_TIME = Math.max(1000, Math.min(lWaitTime, CONNECTION_TIMEOUT));
	}

	public static long getWaitTime() {
		return WAIT_TIME;
	}

	/**
	 * Called by the bufferiser with an Object[] of {bytes, processor} pairs; failures go to the
	 * default processor because no caller is waiting.
	 */
	public void process(Object obj) {//calling from bufferiser
		if (LAST_WAIT_TIME != WAIT_TIME) {
			LAST_WAIT_TIME = WAIT_TIME;
			recreateBufferiser();
		}
		try {
			// With null data every answer is routed to the processors queued with the batch.
			sendAndGetSynchronAnswer((Object[]) obj, null);
		} catch (Exception ex) {
			defaultProcessor.process(ex);
		}
	}

	/**
	 * @param hostnameAndPort
	 * @return ConnectionToServer
	 */
	public static IConnectionToServer getConnectionToServer(String hostnameAndPort, String username, String password)
			throws Exception {
		ConnectionToServer result = (ConnectionToServer) htHostNameAndPortWithConection.get(hostnameAndPort);
		// An existing connection is reused only when both user name and password match; otherwise
		// its bufferiser is exited and a new connection replaces it under the same key.
		if (result == null || !result.sUserName.equals(username) || !result.sPassword.equals(password)) {
			if (result != null)
				((IExitable) result.bufferiser).exit();
			result = new ConnectionToServer(hostnameAndPort, username, password);
			htHostNameAndPortWithConection.put(hostnameAndPort, result);
		}
		return result;
	}

	private void loadServerKey() throws Exception {
		byte[] arTmpServerKey = null;
		String sRsaPassword = "";
		if (bRsaLogin) {
			// The RSA password is a leading space followed by the password XORed with the user
			// name, decoded back to a String.
			sRsaPassword = new StringBuffer(" ").append(
					ConnectionToServer.ende(this.sPassword, this.sUserName))
					.toString();
			// sOldRsaPassword starts empty and a built RSA password always begins with a space, so
			// the first attempt is never blocked here.
			if (sOldRsaPassword.equals(sRsaPassword))
				throw new HandledException("RSA password incorrect");
		}
		String sComput = "";
		// The local host name is best effort and stays empty if the lookup fails.
		try {
			sComput = InetAddress.getLocalHost().getHostName();
		} catch (Throwable ex2) {
			//do nothing
		}
		try {
			// Login string: header, user name, then delimiter plus host name unless an RSA
			// password is set or the user is SYS_DB_SYNCHRONIZER, then the RSA password. Example
			// without RSA: user "bob" on host "pc1" gives "$$SYS$$bob-SYS_COMP-pc1". The reply
			// XORed with the password bytes becomes the key.
			arTmpServerKey = sendBytes(addSysHeader(sUserName
					+ (Compiler.isSet(sRsaPassword) || this.sUserName.equals("SYS_DB_SYNCHRONIZER") ? ""
							: COMP_DELIMITER + sComput) + sRsaPassword).getBytes());
			ende(arTmpServerKey, sPassword.getBytes());
			// Assigned only after decoding succeeds, so a failed login leaves any previous key in
			// place.
			arServerKey = arTmpServerKey;
		} catch (HandledException ex) {
			// A system-message reply reaches here as InternalException, a HandledException, so the
			// refused RSA password is remembered.
			if (bRsaLogin)
				sOldRsaPassword = sRsaPassword;
			throw ex;
		}
	}

	/**
	 * Queues the bytes; the answer is given to the default processor.
	 * 
	 * @param bytes
	 */
	public void sendToServerAsynchron(byte[] bytes) {
		sendToServerAsynchron(bytes, defaultProcessor);
	}

	/**
	 * Queues the bytes; the answer is given to <b>returnValueProcessor</b>.
	 * 
	 * @param bytes
	 * @param returnValueProcessor
	 */
	public void sendToServerAsynchron(byte[] bytes, IProcessorWithoutReturn returnValueProcessor) {
		// Index 0 holds the bytes and index 1 the processor; sendAndGetSynchronAnswer reads this
		// layout back.
		bufferiser.process(new Object[] { bytes, returnValueProcessor });
	}

	/**
	 * Sends all data pending in the bufferiser together with <b>data</b> and returns the answer for <b>data</b>.
	 * 
	 * @param data
	 * @return byte[]
	 * @throws Exception
	 */
	public byte[] sendToServerSynchron(byte[] data) throws Exception {
		// popAll drains the queued pairs so they go in the same request ahead of data, whose
		// answer sits at the last index.
		return sendAndGetSynchronAnswer(((Bufferiser) bufferiser).popAll(), data);
	}

	/**
	 * Send bytes separate from {@link #sendAndGetSynchronAnswer}
	 * 
	 * @param bytes
	 * @return byte[]
	 * @throws Exception
	 */
	private byte[] sendBytes(byte[] bytes) throws Exception {
		// Empty input sends no request.
		if (bytes.length == 0)
			return new byte[0];
		Properties props = new Properties();
		props.put(CONTENT_TYPE, URLByteSender.DEFAULT_CONTENT_TYPE);
		// A timeout of 0 makes URLByteSender use its long default.
		byte[] result = sender.sendBytes(bytes, null, 0, props, null);
		// Reports completion as 100 after a successful request.
		defaultProcessor.process(new Integer(100));//100% - complete
		return result;
	}

	/**
	 * Send data and wait for result.
	 * 
	 * @see #process(Object)
	 * @param arBufferedFiles
	 *            Object[][]
	 * @param data
	 *            byte[]
	 * @return byte[]
	 * @throws Exception
	 */
	private byte[] sendAndGetSynchronAnswer(Object[] arBufferedFiles, byte[] data) throws Exception {
		// With nothing pending and no data, no request is made and an empty array is returned.
		if ((arBufferedFiles != null && arBufferedFiles.length != 0) || data != null) {
			//separate data from processor level
			Object[] arObjQueue = new Object[arBufferedFiles.length];
			for (int i = 0; i < arBufferedFiles.length; i++)
				arObjQueue[i] = ((Object[]) arBufferedFiles[i])[0];
			if (data != null) {
				//add data
				Object[] tmpAr = new Object[arObjQueue.length + 1];
				System.arraycopy(arObjQueue, 0, tmpAr, 0, arObjQueue.length);
				tmpAr[arObjQueue.length] = data;
				arObjQueue = tmpAr;
			}
			// The whole queue travels as one zipped, serialized body.
			byte[] arDataToSend = new ObjectSerializer().getZipped(arObjQueue);
			// The key in use is captured so the catch block can tell whether a reload changed it.
			byte[] key = arServerKey;
			try {
				if (arServerKey == null) {//load once
					loadServerKey();
					key = arServerKey;
				}
				// XOR works in place; the same key applied to the reply restores it.
				ende(arDataToSend, key);
				byte[] arReply = sendBytes(arDataToSend);
				ende(arReply, key);
				Object[] arServerAnswers = (Object[]) new ObjectSerializer().getUnzipped(arReply);
				// Null or empty answers are skipped and trigger no callback.
				for (int i = 0; i < arServerAnswers.length; i++) {
					byte[] ar = (byte[]) arServerAnswers[i];
					if (ar != null && ar.length > 0) {
						// A system message in any answer aborts the loop; processors for earlier
						// indices have already been called.
						String sResultFromServer = getSysMessage(ar);
						if (sResultFromServer != null)
							throw new InternalException(sResultFromServer);
						if (i == arBufferedFiles.length)
							return ar;
						else
							((IProcessorWithoutReturn) (((Object[]) arBufferedFiles[i])[1])).process(ar);
					}
				}
				// Reached when data was null or its answer was empty.
				return new byte[0];
			} catch (InternalException ex) {
				//reload the key and retry only if it has changed
				loadServerKey();
				boolean b = arServerKey.length == key.length;
				for (int i = 0; b && i < arServerKey.length; i++)
					b = arServerKey[i] == key[i];
				if (b)
					throw ex;
				else
					return sendAndGetSynchronAnswer(arBufferedFiles, data);
			} catch (IOException ex) {
				// Pauses briefly before rethrowing I/O failures.
				Thread.sleep(500);
				throw ex;
			}
		} else
			return new byte[0];
	}

	/**
	 * Distinguishes system-message replies from other HandledExceptions, so only they trigger the
	 * key reload.
	 */
	private static final class InternalException extends HandledException {

		private static final long serialVersionUID = 1L;

		private InternalException(String s) {
			super(s);
		}
	}

	/**
	 * Null data sends all pending pairs and routes their answers; the returned array is dropped.
	 */
	public void flush() throws Exception {
		//sends all data pending in the bufferiser
		sendToServerSynchron(null);
	}

	/**
	 * A null or empty key leaves the array untouched.
	 */
	public static void ende(byte[] ar, byte[] key) {
		if (key == null || key.length == 0)
			return;
		else {
			new Ende().ende(ar, key);
		}
	}

	/**
	 * XORs the bytes of <b>text</b> with <b>key</b> and returns them as new String()
	 *
	 * @param text
	 *            String
	 * @param key
	 *            String
	 * @return String
	 */
	public static String ende(String text, String key) {
		// Uses the platform default charset in both directions.
		byte[] ar = text.getBytes();
		ende(ar, key.getBytes());
		return new String(ar);
	}

	/**
	 * Return <b>null</b> if there is no <b>system message</b> in <b>arServerAnswer</b><br>
	 * else return value without this <b>system message</b> header
	 *
	 * @param arServerAnswer
	 * @return String
	 */
	public static String getSysMessage(byte[] arServerAnswer) {
		// Arrays shorter than the header are never system messages; otherwise the text after the
		// header is returned.
		boolean b = arServerAnswer.length >= SYS_HEADER.length;
		for (int i = 0; b && i < SYS_HEADER.length; i++)
			b = SYS_HEADER[i] == arServerAnswer[i];
		if (b)
			return new String(arServerAnswer, SYS_HEADER.length, arServerAnswer.length - SYS_HEADER.length);
		else
			return null;
	}

	/**
	 * return SYS_HEADER + sString
	 *
	 * @param sString
	 *            String
	 * @return String
	 */
	public static String addSysHeader(String sString) {
		return new StringBuffer(new String(SYS_HEADER)).append(sString).toString();
	}

	/**
	 * Anything already starting with "http", including https, is kept as is.
	 */
	public static String getFormated(String sHostnameAndPort) {
		return sHostnameAndPort.startsWith("http") ? sHostnameAndPort : new StringBuffer("http://").append(
				sHostnameAndPort).toString();
	}

	public static byte[] callUrl(String sHostnameAndPort) throws Exception {
		// The search for '/' starts at the first '.', skipping the slashes of a scheme. Example:
		// "srv.local/app" splits into host "srv.local" and rest "/app". Without a dot, the search
		// starts at 0.
		int index = sHostnameAndPort.indexOf("/", Math.max(0, sHostnameAndPort.indexOf(".")));
		if (index > 0) {
			String sHost = sHostnameAndPort.substring(0, index);
			String sRest = sHostnameAndPort.substring(index);
			// No body, so this becomes a GET with the fixed User-Agent; the sender is cached per
			// host.
			return URLByteSender.getURLByteSender(sHost).sendBytes(null, sRest);
		} else
			return URLByteSender.getURLByteSender(sHostnameAndPort).sendBytes(null, "");
	}

	/**
	 * XOR with a repeating key: for 5 bytes and a 2-byte key the key indices run 0,1,0,1,0.
	 * Applying it twice restores the data. The key must be non-empty, which the static wrapper
	 * checks.
	 */
	public final static class Ende {
		void ende(byte[] ar, byte[] key) {
			int keyInd = 0;
			for (int i = 0; i < ar.length; i++) {
				ar[i] ^= key[keyInd++];
				if (keyInd == key.length)
					keyInd = 0;
			}
		}
	}

	public final static Properties getRequestProperties(String requestString) throws Exception {
		// The whole string is URL-decoded as UTF-8 before it is split on '&'.
		return getProperties(URLDecoder.decode(requestString, "utf8"), "&");
	}

	/**
	 * @param requestString
	 * @param delimiter
	 * @return Properties
	 * @throws Exception
	 */
	public final static Properties getProperties(String requestString, String delimiter) throws Exception {
		Properties result = new Properties();
		if (Compiler.isSet(requestString)) {
			StringTokenizer st = new StringTokenizer(requestString, delimiter);
			while (st.hasMoreElements()) {
				String sDoubleKeyAndValue = st.nextToken();
				// A token in braces is parsed as JSON into the result. Otherwise it splits at the
				// first '=', and SYS_AMPERSAND in the value becomes '&'. A token without '=' gets
				// an empty value. Example: "a=1&b" gives a=1 and b="". Later duplicates overwrite
				// earlier ones.
				if (sDoubleKeyAndValue.startsWith("{") && sDoubleKeyAndValue.endsWith("}")) {
					//JSONObject json
					new JSONElement(sDoubleKeyAndValue).fillProperties(result, "");
				} else {
					int index = sDoubleKeyAndValue.indexOf("=");
					if (index > -1) {
						String sValue = sDoubleKeyAndValue.substring(index + 1);
						sValue = Compiler.replace(sValue, "SYS_AMPERSAND", "&");
						result.put(sDoubleKeyAndValue.substring(0, index), sValue);
					} else
						result.put(sDoubleKeyAndValue, "");
				}
			}
		}
		return result;
	}

	public static class URLByteSender {
		/**
		 * Last sender whose proxy settings were applied; it is shared by all senders.
		 */
		static transient URLByteSender activeSender;
		public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
		String sProxyHostnameAndPort;
		/**
		 * Rotated in place on failure, so the host that last worked stays first and later requests
		 * start with it.
		 */
		final String[] arHostnameAndPort;
		/**
		 * Keyed by the full string, including any proxy part after '?'.
		 */
		private static Hashtable htHostWithSender = new Hashtable();
		/**
		 * While sending is stopped, sendBytes returns an empty array without a request and
		 * lSendingAllowedTime is -1; on resume it holds the resume time.
		 */
		private static boolean bSendingStoped = false;
		private static long lSendingAllowedTime = System.currentTimeMillis();
		/**
		 * Set when the last host fails with ConnectException; within 2 s of it the connect timeout
		 * drops to one tenth.
		 */
		transient long lLastErrorTime;

		public static void setSendingStopped(boolean b) {
			if (bSendingStoped != b) {
				bSendingStoped = b;
				lSendingAllowedTime = bSendingStoped ? -1 : System.currentTimeMillis();
			}
		}

		public static long getSendingAllowedTime() {
			return lSendingAllowedTime;
		}

		public static URLByteSender getURLByteSender(String sHostnameAndPort) throws Exception {
			Object result = htHostWithSender.get(sHostnameAndPort);
			if (result == null) {
				result = new URLByteSender(sHostnameAndPort);
				htHostWithSender.put(sHostnameAndPort, result);
			}
			return (URLByteSender) result;
		}

		public String getHostnameAndPort() {
			return arHostnameAndPort[0];
		}

		private URLByteSender(String sHostnameAndPort) throws Exception {
			int index = sHostnameAndPort.indexOf('?');
			if (index > -1) {
				sProxyHostnameAndPort = sHostnameAndPort.substring(index + 1);
				sHostnameAndPort = sHostnameAndPort.substring(0, index);
			}
			//add http:// if necessary:
			StringTokenizer st = new StringTokenizer(sHostnameAndPort, ",;");
			arHostnameAndPort = new String[st.countTokens()];
			for (int i = 0; i < arHostnameAndPort.length; i++) {
				arHostnameAndPort[i] = st.nextToken();
				arHostnameAndPort[i] = getFormated(arHostnameAndPort[i]);
			}
		}

		/**
		 * sProxyHostnameAndPort example: 192.168.0.1:8080
		 * 
		 * @param sProxyHostnameAndPort
		 *            String
		 */
		public static void setProxy(String sProxyHostnameAndPort) {
			// Only when no security manager is installed. It sets JVM-wide system properties, with
			// port 80 when no ':' is given.
			if (sProxyHostnameAndPort != null && sProxyHostnameAndPort.length() > 0
					&& System.getSecurityManager() == null) {
				String port = "80";
				String host = sProxyHostnameAndPort;
				if (host != null && host.length() > 0) {
					int index = host.indexOf(':');
					if (index > -1) {
						port = host.substring(index + 1);
						host = host.substring(0, index);
					}
				}
				System.getProperties().put("http.proxyHost", (host == null ? "" : host));
				System.getProperties().put("http.proxyPort", port);
			}
		}

		public byte[] sendBytes(byte[] data, String sPath, String sGetParam, long lTimeout) throws Exception {
			// Adds a leading '/' to the path and a '?' unless the parameter already has one.
			// Example: path "api" and parameter "x=1" give "/api?x=1".
			return sendBytes(
					data,
					(sPath != null && sPath.length() != 0 ? (sPath.startsWith("/") ? sPath : "/"
							+ sPath) : "")
							+ (sGetParam != null && sGetParam.length() != 0 ? ((sGetParam.indexOf("?") > -1 ? "" : "?") + sGetParam)
									: ""), lTimeout);
		}

		public byte[] sendBytes(byte[] data, String sPathAndGetParam) throws Exception {
			return sendBytes(data, sPathAndGetParam, 0L);
		}

		public byte[] sendBytes(byte[] data, String sPathAndGetParam, long lTimeout) throws Exception {
			return sendBytes(data, sPathAndGetParam, lTimeout, DEFAULT_CONTENT_TYPE);
		}

		/**
		 * If <b>data</b> is empty then <b>User-Agent</b> -> <b>MSIE 6.0</b>
		 *
		 * @param data
		 * @param sPathAndGetParam
		 * @param lTimeout
		 * @param sContentType
		 * @return byte[]
		 * @throws Exception
		 */
		public byte[] sendBytes(byte[] data, String sPathAndGetParam, long lTimeout, String sContentType)
				throws Exception {
			return sendBytes(data, sPathAndGetParam, lTimeout, sContentType, null);
		}

		/**
		 * If <b>data</b> is empty then <b>User-Agent</b> -> <b>MSIE 6.0</b>
		 *
		 * @param data
		 * @param sPathAndGetParam
		 * @param lTimeout
		 * @param sContentType
		 * @param sAnswerHeader
		 * @return byte[]
		 * @throws Exception
		 */
		public byte[] sendBytes(byte[] data, String sPathAndGetParam, long lTimeout, String sContentType,
				String[] sAnswerHeader) throws Exception {
			Properties p = new Properties();
			// With a body only the content type is set; without one a fixed browser User-Agent is
			// sent instead.
			if (data != null && data.length > 0) {
				if (Compiler.isSet(sContentType))
					p.put(CONTENT_TYPE, sContentType);
			} else
				p.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			return sendBytes(data, sPathAndGetParam, lTimeout, p, sAnswerHeader);
		}

		/**
		 * Shared between the pool thread and the waiting caller: the worker fills reply, ex,
		 * progress and alive time, and the caller sets bMustCancel.
		 */
		static class SendingResult {
			byte[] reply = new byte[0];
			Exception ex = null;
			boolean bMustCancel = false;
			boolean bSent = false;
			long lLastAliveTime = ThreadsPool.currentTimeMillis();
			int iPercentComplete = 0;

			private SendingResult() {
			}
		}

		public byte[] sendBytes(final byte[] data, final String sPathAndGetParam, long lTimeout,
				final Properties requestProp, final String[] arHeaderToFill) throws Exception {
			// A stopped sender returns an empty reply without contacting any host.
			if (bSendingStoped)
				return new byte[0];
			//the request runs in a pool thread, this thread waits for it
			final SendingResult result = new SendingResult();
			// The request runs on a pool thread while this thread polls result below.
			ThreadsPool.runOnes(new Runnable() {
				public void run() {
					DataInputStream is = null;
					// i only counts attempts, and element 0 is always used. Each failure but the
					// last rotates the list, so each host is tried at most once.
					for (int i = 0; i < arHostnameAndPort.length;) {
						try {
							URLConnection conn = null;
							try {
								defaultProcessor.process(new Integer(0));
								// Proxy system properties are rewritten only when a different
								// sender was active last.
								if (activeSender != URLByteSender.this) {
									setProxy(sProxyHostnameAndPort);
									activeSender = URLByteSender.this;
								}
								String sUrl = arHostnameAndPort[0];
								// Joins base and path so exactly one '/' separates them.
								if (Compiler.isSet(sPathAndGetParam))
									sUrl += sUrl.endsWith("/") ? sPathAndGetParam
											.substring(sPathAndGetParam.startsWith("/") ? 1 : 0)
											: (sPathAndGetParam.startsWith("/") ? sPathAndGetParam
													: ("/" + sPathAndGetParam));
								conn = new URL(sUrl).openConnection();
								conn.setUseCaches(false);
								// Read timeout is one hour.
								conn.setReadTimeout(60000 * 60);
								// The connect timeout is normally 60000 ms, or 6000 ms within 2 s
								// of the last connect error.
								conn.setConnectTimeout(Math.max(
										1000,
										CONNECTION_TIMEOUT / (Math.abs(ThreadsPool.currentTimeMillis() - lLastErrorTime) < 2000
												? 10 : 1)));
								boolean bReqMethodSet = false;
								for (Enumeration enume = requestProp.keys(); enume.hasMoreElements();) {
									final String key = (String) enume.nextElement();
									// An empty key carries the request method. It is written by
									// reflection into HttpURLConnection's method field, through
									// the delegate field for HTTPS, so names setRequestMethod
									// would reject can be used.
									if (key.equals("")) {
										//empty key: its value is the request method, set via reflection
										Object con;
										if (conn instanceof HttpsURLConnectionImpl) {
											Field f = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
											f.setAccessible(true);
											con = f.get(conn);
										} else
											con = conn;
										Field f = HttpURLConnection.class.getDeclaredField("method");
										f.setAccessible(true);
										f.set(con, requestProp.getProperty(key));
										bReqMethodSet = true;
									} else
										conn.setRequestProperty(key, requestProp.getProperty(key));
								}
								// A body forces POST unless a method was already set.
								if (data != null && data.length > 0) {
									if (!bReqMethodSet)
										((HttpURLConnection) conn).setRequestMethod("POST");
									conn.setDoOutput(true);
									DataOutputStream os = new DataOutputStream(conn.getOutputStream());
									os.write(data);
									os.flush();
									os.close();
								}
								conn.connect();
								is = new DataInputStream(conn.getInputStream());
								int len = conn.getContentLength();
								// Success clears the error time, restoring the full connect
								// timeout.
								lLastErrorTime = 0;
								// Builds the header text with the keyless status line first, then
								// one "name:value" line per header, trimmed.
								if (arHeaderToFill != null) {
									Object[] arHeaderNames = conn.getHeaderFields().keySet().toArray();
									arHeaderToFill[0] = "";
									for (int j = 0; j < arHeaderNames.length; j++) {
										String st = conn.getHeaderField((String) arHeaderNames[j]) + "\n";
										if (arHeaderNames[j] == null || arHeaderNames[j].equals(""))//status line has no key, put it first
											st = st + arHeaderToFill[0];
										else
											st = arHeaderToFill[0] + arHeaderNames[j] + ":" + st;
										arHeaderToFill[0] = st;
									}
									arHeaderToFill[0] = arHeaderToFill[0].trim();
								}
								// Falls back to the "l" header when no Content-Length is given.
								if (len == -1 && conn.getHeaderField(LENGTH_NAME) != null)
									len = Integer.parseInt(conn.getHeaderField(LENGTH_NAME));
								// With unknown length, bytes are read until EOF, capped at
								// 10000000.
								if (len == -1) {
									VectorOfBytes vbTmp = new VectorOfBytes();
									while (true)
										try {
											if (vbTmp.size() >= 10000000)
												break;
											vbTmp.add(is.readByte());
										} catch (EOFException ex) {
											break;
										}
									result.iPercentComplete = 100;
									result.reply = vbTmp.getArray();
								} else if (len > -1 && len < 500000000) {
									if (len > 10000000)
										System.out.println(new StringBuffer("Reply from ")
												.append(arHostnameAndPort[0]).append(": length=").append(len)
												.toString());
									result.reply = new byte[len];
									for (int offset = 0; offset < len; offset += Math.min(10000, len - offset)) {
										// Cancellation is checked between chunks, so a read in
										// progress finishes first.
										if (result.bMustCancel)
											break;//first check bMustCancel, then loading new portion of data
										if (result.bMustCancel)
											throw new HandledException("");
										is.readFully(result.reply, offset, Math.min(10000, len - offset));
										result.iPercentComplete = (int) ((double) (offset + Math.min(10000, len
												- offset)) / len * 100.0);
										// Refreshing the alive time after each chunk keeps the
										// caller's timeout from firing on a slow but steady
										// download.
										result.lLastAliveTime = ThreadsPool.currentTimeMillis();
									}
								}
								is.close();
								break;
							} catch (Exception ex) {
								try {
									// For a status of 400 or above, up to 10000 available bytes of
									// the error body are appended to the message.
									if (conn instanceof HttpURLConnection
											&& ((HttpURLConnection) conn).getResponseCode() >= 400) {
										InputStream errStream = ((HttpURLConnection) conn).getErrorStream();
										VectorOfBytes allErrFromStream = new VectorOfBytes();
										while (errStream.available() > 0 && allErrFromStream.size() < 10000)
											allErrFromStream.add((byte) errStream.read());
										ex = new HandledException(ex + ": " + new String(allErrFromStream.getArray()));
									}
								} catch (Exception ex1) {
									//do_nothing
								}
								try {
									if (is != null)
										is.close();
								} catch (Exception ex1) {//do nothing
								}
								is = null;
								// Rotates left so the next attempt uses the next host and the
								// failed one moves to the end. Example: [A,B,C] becomes [B,C,A].
								if (i < arHostnameAndPort.length - 1) {//switching to next host:
									synchronized (arHostnameAndPort) {
										String temp = arHostnameAndPort[0];
										System.arraycopy(arHostnameAndPort, 1, arHostnameAndPort, 0,
												arHostnameAndPort.length - 1);
										arHostnameAndPort[arHostnameAndPort.length - 1] = temp;
									}
								} else {
									// The last host also failed, so the error is recorded and the
									// loop ends.
									result.ex = ex;
									try {
										Thread.sleep(500);
									} catch (Exception ex2) {
										//do nothing
									}
									if (ex instanceof ConnectException)
										lLastErrorTime = ThreadsPool.currentTimeMillis();
									if (Compiler.byDebugDepth > 2)
										System.out.println(new StringBuffer("Exception while connectiong to ").append(
												arHostnameAndPort[0]).toString());
									break;
								}
							}
						} finally {
							i++;
						}

					}
					// Runs after success or failure, so the waiting caller always wakes.
					result.bSent = true;
					try {
						synchronized (result) {
							result.notifyAll();
						}
					} catch (Exception ex2) {
						//do nothing
					}
				}
			});
			int iLastPercentComplete = 0;
			// 0 means 60000000 ms.
			if (lTimeout == 0)
				lTimeout = 1000 * 1000 * 60;//default, if lTimeout==0
			while (!result.bMustCancel && !result.bSent) {
				// The timeout counts from the last progress, not from the start; otherwise the
				// caller waits in one-second slices.
				if (Math.abs(ThreadsPool.currentTimeMillis() - result.lLastAliveTime) > lTimeout) {
					result.bMustCancel = true;
					result.ex = new HandledException("Current download canceled"
							+ ", no response for "
							+ Math.abs(ThreadsPool.currentTimeMillis() - result.lLastAliveTime)
							/ 1000 + " sec. from " + arHostnameAndPort[0]);
				} else
					try {
						synchronized (result) {
							result.wait(1000);
						}
					} catch (Exception ex2) {
						//do nothing
					}
				// Changes are reported as they happen except 100, which the outer class reports
				// itself.
				if (iLastPercentComplete != result.iPercentComplete && result.iPercentComplete != 100) {
					iLastPercentComplete = result.iPercentComplete;
					defaultProcessor.process(new Integer(iLastPercentComplete));
				}
			}
			if (result.ex != null) {
				// The stack trace keeps the worker exception's top frame followed by this caller's
				// frames, so it shows where the send was requested.
				StackTraceElement[] s1 = result.ex.getStackTrace();
				StackTraceElement[] s2 = new HandledException("connecting to "
						+ arHostnameAndPort[0])
						.getStackTrace();
				StackTraceElement[] tmp = new StackTraceElement[1 + s2.length];
				System.arraycopy(s1, 0, tmp, 0, 1);
				System.arraycopy(s2, 0, tmp, 1, s2.length);
				result.ex.setStackTrace(tmp);
				Thread.sleep(200);
				throw result.ex;
			} else {
				// A system-message reply becomes InternalException, which makes ConnectionToServer
				// reload its key.
				String resultFromServer = getSysMessage(result.reply);
				if (resultFromServer != null)
					throw new InternalException(resultFromServer);
				else
					return result.reply;
			}
		}
	}
}

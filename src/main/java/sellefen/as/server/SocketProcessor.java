/*
 * Accepts connections on a plain or TLS server socket, reads a minimal HTTP request (request line,
 * headers, optional body) and writes back a hand-built HTTP/1.0 response before closing the
 * socket. run() accepts one socket per call and passes it to the bufferiser, which is built around
 * this object and leads to process(). process() sends the request to a proxy target, a mapped
 * servlet, the default servlet (zipped, ende-encoded batches plus a key exchange) or a file under
 * WEB_FOLDER. Static tables keyed by thread let servlet code read the remote IP, path and request
 * headers and set response headers during a request; process() clears them in its finally block. A
 * static periodic task closes sockets whose read timestamp is over 60 seconds old and decays the
 * per-IP failure counts that run() uses to refuse connections.
 */
package sellefen.as.server;

import static sellefen.util.Compiler.NEW_LINE;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.util.Bufferiser;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IExitable;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.Randomizer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;
import sellefen.util.VectorOfObjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

/**
* 
* Processes incoming HTTP requests from browsers or clients
*/
public class SocketProcessor implements IProcessorWithoutReturn, Runnable, IExitable {
	/**
	 * A request body is read only when its declared length is positive and either MAX_SIZE is 0 or
	 * the length is below MAX_SIZE.
	 */
	public static int MAX_SIZE=0; // 0 means no limit
	private final ISocketProcessorListener listener;
	
	// defaults
	private static final String OK_HTML_HEAD = "HTTP/1.0 200 OK"+NEW_LINE+
		"MIME-Version: 1.0"+NEW_LINE+
		ConnectionToServer.CONTENT_TYPE+": application/octet-stream"+NEW_LINE+
		"content-length: ";
	/**
	 * Both OK heads end with an empty "content-length: " value; process() appends the body length
	 * only while the head still ends this way.
	 */
	private static final String OK_SERVLET_HTML_HEAD = "HTTP/1.0 200 OK"+NEW_LINE+
		"MIME-Version: 1.0"+NEW_LINE+
		ConnectionToServer.CONTENT_TYPE+": text/html; charset=utf-8"+NEW_LINE+
		"content-length: ";
	/**
	 * A single line with no trailing newline, so headers merged after it are dropped and no length
	 * is appended.
	 */
	private static final String FILE_NOT_FOUND_HTML_HEAD="HTTP/1.0 404 Not Found";
	// Path of web folder relatively to parent of home folder of project
	public static final String WEB_FOLDER=Compiler.getHomeParentFolder()+"www"+File.separatorChar;
	
	/**
	 * Created in the constructor with this object as its target; run() feeds it accepted sockets
	 * and exit() casts it to IExitable to stop it.
	 */
	private transient IProcessorWithoutReturn bufferiser;
	private transient ServerSocket servSock;
	/**
	 * Random per-instance key used with ConnectionToServer.ende on default-servlet traffic;
	 * clients receive it ende-encoded with a password from the listener.
	 */
	private final transient byte[] serverKey;
	/**
	 * Set by exit(); stops run() from accepting and ends body-reading loops early.
	 */
	private transient boolean bExited=false;
	private transient IServlet defaultServlet;
	/**
	 * This table and the next two are keyed by Thread and hold values only while process() runs on
	 * that thread.
	 */
	private static Hashtable htThreadWithRemoteIp=new Hashtable();
	private static Hashtable htThreadWithRequestPath=new Hashtable();
	private static Hashtable htThreadWithRequestProperties=new Hashtable();
	/**
	 * Keys are exact request paths without the leading "/" and without the query part.
	 */
	private static Hashtable htPathToServletDesc=new Hashtable();
	/**
	 * Failures per remote IP; process() adds one per failed request, the periodic task subtracts
	 * one per IP every iExceptionReductionSec seconds, and run() refuses an IP at
	 * iMaxExceptionCount.
	 */
	private static Hashtable htIpToExceptionCount=new Hashtable();
	private static long lLastAlive=ThreadsPool.currentTimeMillis();
	/**
	 * These four fields are guarded by synchronized(this) and let an identical body posted to the
	 * same servlet within 1000 ms reuse the previous reply.
	 */
	private transient byte[] arLastPostRequest=new byte[0];
	private transient byte[] arLastPostReply=null;
	private transient IServletDescriptor lastPostServDesc=null;
	private transient long lLastPostTime=0;
	/**
	 * Sockets currently being read, mapped to the time of their last activity in milliseconds.
	 */
	private static transient Hashtable htSocketWithTimestamp=new Hashtable();
	/**
	 * Stays null until addProxy is first called; keys are path prefixes, and "" is the fallback
	 * entry.
	 */
	private static transient Hashtable htPathToProxyHostAndPort=null;
	public static boolean bFileServiceDisabled=false;
	/**
	 * Response headers set by servlet code through setHeader, merged into the head before writing.
	 */
	private static Hashtable htThreadWithHeader=new Hashtable();
	private static int iExceptionReductionSec=10;
	private static int iMaxExceptionCount=1000;
	
	public static long getLastAliveTime(){
		return lLastAlive;
	}
	static {
		// Runs every 1000 on the ThreadsPool scale; stale sockets are gathered under the table
		// lock and closed afterwards, so close() never runs while the lock is held.
		ThreadsPool.addPeriodicRunnable(new Runnable(){
			private int iLastExceptionCheckSec=0;
			public void run(){
				// Check socket timestamps and close too hoary
				VectorOfObjects vo=new VectorOfObjects();
				synchronized(htSocketWithTimestamp){
					Enumeration e=htSocketWithTimestamp.keys();
					while(e.hasMoreElements()){
						Object s=e.nextElement();
						Long t=(Long) htSocketWithTimestamp.get(s);
						// Math.abs means a timestamp more than 60000 ms in either direction counts
						// as stale.
						if (Math.abs(ThreadsPool.currentTimeMillis()-t.longValue())>60000){
							// Out of time
							vo.addElement(s);
							htSocketWithTimestamp.remove(s);
						}
					}
				}
				// iLastExceptionCheckSec starts at 0, so the first pass always decays the counts.
				if (Math.abs(iLastExceptionCheckSec-ThreadsPool.currentTimeSeconds())>iExceptionReductionSec){
					iLastExceptionCheckSec=ThreadsPool.currentTimeSeconds();
					// Reduce number of exceptions by ip
					synchronized(htIpToExceptionCount){
						Enumeration e=htIpToExceptionCount.keys();
						while(e.hasMoreElements()){
							Object ip=e.nextElement();
							Integer count=(Integer) htIpToExceptionCount.get(ip);
							// Each pass takes only one off every count; for example a count of
							// 1000 needs 1000 passes, at least 10 s apart, to reach zero.
							Integer newCount=new Integer(count.intValue()-1);
							if (newCount.intValue()<=0){
								htIpToExceptionCount.remove(ip);
							} else {
								htIpToExceptionCount.put(ip,newCount);
							}
						}
					}
				}
				for (int i=0;i<vo.size();i++){
					Socket s=(Socket) vo.elementAt(i);
					try{
						s.close();
					} catch (Throwable t){
						HandledException.onException(t);
					}
				}
			}
		}
		,1000);
	}
	/**
	 * 
	 * @param port
	 * @param listener - to get password
	 * @param defaultServlet - to process requests when no servlet that implements IServlet was mapped
	 * @param bSecured - use TLS with the key store given by javax.net.ssl.keyStore
	 * @throws Exception
	 */
	private SocketProcessor(final int port, final ISocketProcessorListener listener, IServlet defaultServlet,boolean bSecured) throws Exception {
		this.listener=listener;
		this.defaultServlet=defaultServlet;
		// Key length is 1000 plus Randomizer.getRandom(500), so it changes each time a processor
		// is created.
		serverKey=Randomizer.getRandomByteArray(1000+Randomizer.getRandom(500));
		if (bSecured){
			KeyStore ks;
			ks = KeyStore.getInstance( "JKS" );
			// The TLS branch needs both javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword
			// system properties.
			String sCertFile=System.getProperty("javax.net.ssl.keyStore");
			if (sCertFile==null || sCertFile.length()==0){
				throw new HandledException("Certificate file not provided. Add -Djavax.net.ssl.keyStore=FILENAME -Djavax.net.ssl.keyStorePassword=PASSWORD to commandline");
			}
			char[] passphrase = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
			// The file is loaded as JKS first; an IOException from that load retries the same file
			// and passphrase as PKCS12.
			try{
				InputStream inps=new FileInputStream(sCertFile );
				ks.load( inps, passphrase );
			} catch (IOException e){
//				Try PKCS12 format
				ks = KeyStore.getInstance( "PKCS12" );
				InputStream inps=new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
				ks.load( inps, passphrase );
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
			kmf.init( ks, passphrase );
			SSLContext sc = SSLContext.getInstance( "TLS" );
			// Only key managers are given; the null trust managers and random source make
			// SSLContext use its defaults.
			sc.init( kmf.getKeyManagers(), null, null );
			SSLServerSocketFactory ssf = sc.getServerSocketFactory();
			servSock=ssf.createServerSocket(port,5000);
		} else {
			servSock = new ServerSocket(port,10000);				
		}
		bufferiser = Bufferiser.create(this,true);
		// Period 0 makes ThreadsPool call run() again and again, and each call blocks in accept()
		// for one connection.
		ThreadsPool.addPeriodicRunnable(this,0); // immediately
	}
	
	/**
	 * Handles one connection on the calling thread: parses headers, picks a route, reads any body,
	 * produces a reply, then writes head plus body and closes the socket.
	 */
	public void process(Object o) {
		long lStart=ThreadsPool.currentTimeMillis();
		lLastAlive=ThreadsPool.currentTimeMillis();
		Socket socket=(Socket) o;
		String remoteIP = "";
		Properties propsHeader = null;
		String sState="Empty";
		try {
//			Add to list of live sockets
			synchronized(htSocketWithTimestamp){
				htSocketWithTimestamp.put(socket,new Long(ThreadsPool.currentTimeMillis()));
			}
			// The 60 s read timeout matches the sweep limit in the static task.
			socket.setSoTimeout(60000);
			byte[] baFileSource=new byte[0];
			String sOkHtmlHead=OK_HTML_HEAD;

			remoteIP+=socket.getInetAddress().getHostAddress();
			htThreadWithRemoteIp.put(Thread.currentThread(),remoteIP);
			
			DataInputStream bis = null;
			boolean bSoap=false;
			IServletDescriptor servDesc=null;
			byte[] baRequest=new byte[0];
			try {
				bis = new DataInputStream(socket.getInputStream());

				propsHeader=new Properties();

				// An empty first line, including EOF before any byte, ends the method without
				// writing a response.
				String sHeadLine=readLine(bis);
				if (sHeadLine.length()==0){
					return;
				}
				// The request line is stored under the empty key so it can be read back like any
				// header.
				propsHeader.put("",sHeadLine);
				String sLine=readLine(bis);
				// Headers end at the first empty line; lines without a colon are skipped.
				while(!sLine.equals("")){
					int iColon=sLine.indexOf(':');
					if (iColon!=-1){
						propsHeader.put(sLine.substring(0,iColon).trim(),sLine.substring(iColon+1).trim());
					}
					sLine=readLine(bis);
				}
				String sPath=propsHeader.getProperty("");
				String sProxyHost=null;
				String sPathOnProxy=null;
				// Only "Content-Length" and "Content-length" are checked, defaulting to 0; a value
				// that does not parse throws into the catch below.
				int length=Integer.parseInt(propsHeader.getProperty("Content-Length",propsHeader.getProperty("Content-length","0")));
				int iStart=sPath.indexOf(' ');
				// Takes the target between the first two spaces, skipping its leading "/": "GET
				// /app/run?x=1 HTTP/1.0" gives "app/run?x=1".
				String sLogPath=sPath.substring(iStart+2,sPath.indexOf(' ',iStart+1));
				sState=sLogPath;
				// A SOAPAction header overrides the path; one pair of surrounding quotes is
				// removed, so "\"svc\"" becomes svc.
				if (propsHeader.containsKey("SOAPAction")){
					// Set source path
					sLogPath=propsHeader.getProperty("SOAPAction").trim();
					if (sLogPath.startsWith("\"")){
						sLogPath=sLogPath.substring(1,sLogPath.length()-1);
					}
					bSoap=true;
				}
				// The path before proxy rewriting, used later to build a directory redirect.
				String sOrigPath=sLogPath;
				if (htPathToProxyHostAndPort!=null){
					// Forward to proxy...
					String mapPrefix=sLogPath;
					if (sLogPath.length()>0){
						Enumeration enbp=htPathToProxyHostAndPort.keys();
						// The first non-empty prefix the path starts with wins; Hashtable
						// enumeration order is unspecified, so overlapping prefixes give no fixed
						// winner.
						while (enbp.hasMoreElements()){
							mapPrefix=(String) enbp.nextElement();
							if (mapPrefix.length()>0 && sLogPath.startsWith(mapPrefix)){
								sProxyHost=(String) htPathToProxyHostAndPort.get(mapPrefix);
								break;
							}
						}
						// With no prefix match the "" entry is used; an empty path is never
						// matched and stays local.
						if (sProxyHost==null){
// 							symetric pathes only
							mapPrefix="";
							sProxyHost=(String) htPathToProxyHostAndPort.get(mapPrefix);
						}
					}
					if (sProxyHost!=null){
						// A target starting with "/" is a local rewrite: prefix "api", target
						// "/svc?m=1" and path "api?y=2" give path "svc?m=1&y=2", then local
						// handling continues.
						if(sProxyHost.startsWith("/")){
							sPathOnProxy=sLogPath.substring(mapPrefix.length());
							if (sProxyHost.indexOf("?")>-1 && sPathOnProxy.startsWith("?")){
								sPathOnProxy="&"+sPathOnProxy.substring(1);
							}
							sLogPath=sProxyHost.substring(1)+sPathOnProxy;
							sProxyHost=null;
						} else {
							// A remote target receives the path remainder after the matched
							// prefix.
							sPathOnProxy=sLogPath.substring(mapPrefix.length());
						}
					}
				}
				if (sLogPath.length()>0&&sProxyHost==null){
					// The query after the first '?' becomes the request bytes and is cut from the
					// path used for the servlet lookup.
					int iq=sLogPath.indexOf('?');
					if (iq>-1){
						baRequest=sLogPath.substring(iq+1).getBytes();
						sLogPath=sLogPath.substring(0,iq);
					}
					servDesc = (IServletDescriptor) htPathToServletDesc.get(sLogPath);
					if (servDesc!=null){
						// checkIP throws when the remote IP is not allowed, which sends control to
						// the catch below and answers with a sys-header message.
						checkIP(servDesc.getIPFilter(),"servlet "+Compiler.getSimpleClassName(servDesc.getServlet().getClass()));
						sOkHtmlHead=OK_SERVLET_HTML_HEAD;
						// A positive limit caps both the body length to read and the query bytes;
						// a limit of 100 with a 250-byte query keeps its first 100 bytes.
						if (servDesc.getMaxReadBytes()>0){
							// Limit requested length of data
							int iLimit=Math.max(0,servDesc.getMaxReadBytes());
							length=Math.min(length,iLimit);
							if (baRequest.length>iLimit){
								byte[] baFullRequest=baRequest;
								baRequest=new byte[iLimit];
								System.arraycopy(baFullRequest,0,baRequest,0,baRequest.length);
							}
						}
					}
				}
				// Published here so servlets, checkIP and processException on this thread can see
				// the request.
				htThreadWithRequestPath.put(Thread.currentThread(),sLogPath);
				htThreadWithRequestProperties.put(Thread.currentThread(),propsHeader);
				if (length>10000000&&Compiler.byDebugDepth>1)System.out.println("Request from "+remoteIP+": length="+length);
				if (length>0 && (MAX_SIZE==0 || length<MAX_SIZE)) {
					// The buffer starts at no more than 10000 bytes and grows as data arrives, so
					// a large declared length is not allocated in one step.
					byte[] arRequest = new byte[Math.min(length,10000)];
//					 Read in pieces of 10000 bytes and check continuously for thread alive
					int piece;
					int alreadyRead=0;
					// Reads at most 10000 bytes per step and refreshes the socket's timestamp
					// before each, so the sweeper only closes a connection that stalls.
					while(alreadyRead<length && !bExited){
//							Set timestamp again
						synchronized(htSocketWithTimestamp){
							htSocketWithTimestamp.put(socket,new Long(ThreadsPool.currentTimeMillis()));
						}
						piece=Math.min(10000,length-alreadyRead);
						if (alreadyRead+piece>arRequest.length){
							// Growth doubles but is capped at length; for length 25000 the buffer
							// goes 10000, 20000, then 25000.
							arRequest=growRequestBuffer(arRequest,alreadyRead,(int)Math.min((long)length,Math.max(2L*arRequest.length,(long)alreadyRead+piece)));
						}
						bis.readFully(arRequest, alreadyRead,piece);
						alreadyRead+=piece;
					}
					// Only reached when bExited ends the loop early; the unread tail is left as
					// zeros.
					if (arRequest.length<length){
						arRequest=growRequestBuffer(arRequest,alreadyRead,length);
					}
					// Stop from checking
					synchronized(htSocketWithTimestamp){
						htSocketWithTimestamp.remove(socket);
					}
					// A null stream tells the catch below that the socket has already left the
					// sweep table.
					bis=null;
					if (listener!=null) listener.onReadFromIP(remoteIP, arRequest);
					if (sProxyHost!=null){
						String[] sarrHeader=new String[1];
						// The 404 head stays if sendToProxy throws; on success it is replaced by
						// the head returned in sarrHeader[0].
						sOkHtmlHead=FILE_NOT_FOUND_HTML_HEAD;
						baFileSource=sendToProxy(sProxyHost,sPathOnProxy,arRequest,sarrHeader);
						sOkHtmlHead=sarrHeader[0];
					}  else if (servDesc==null){
						// A sys message in the body is a key request: the reply is a copy of
						// serverKey, ende-encoded with the listener's password bytes.
						String sSys=ConnectionToServer.getSysMessage(arRequest);
						if (sSys!=null) {
							sState="key request";
							if (Compiler.byDebugDepth>2) {
								try{
									System.out.println("Key requested: host="+remoteIP);
								} catch (Exception e){};
							}
							String sPassword=(listener!=null?listener.getPassword(sSys, remoteIP):"");
							baFileSource = new byte[serverKey.length];
							System.arraycopy(serverKey,0,baFileSource,0,baFileSource.length);
							ConnectionToServer.ende(baFileSource,sPassword.getBytes());
						} else{
							sState="default servlet";
//								 decrypt with serverkey
							ConnectionToServer.ende(arRequest, serverKey);
							Object[] arrRequests=(Object[]) new ObjectSerializer().getUnzipped(arRequest);
							Object[] arrAnswers=new Object[arrRequests.length];
							for (int i=0;i<arrRequests.length;i++){
								// A null entry ends the batch, leaving the remaining answers null.
								if (arrRequests[i]==null) break;
								byte[] baResp=null;
								try { 
									baResp= defaultServlet!=null ? defaultServlet.handleRequest(((byte[]) arrRequests[i])) : new byte[0];
								} catch (Throwable t) { 
									// A failing request answers with its message in a sys header,
									// and later requests in the batch still run.
									processException(remoteIP,t,sState); 
									baResp=ConnectionToServer.addSysHeader(t.getMessage()).getBytes(); 
								}
								arrAnswers[i]=baResp;
							}
//								 Compress and encrypt with serverkey
							baFileSource = new ObjectSerializer().getZipped(arrAnswers);
							ConnectionToServer.ende(baFileSource, serverKey);
						}
					} else {
//							Check for repeated post requests
						boolean bSameAsLastPostRequest=false;
						byte[] arSameReply=null;
						synchronized(this){
							// A repeat needs the same descriptor, equal length, less than 1000 ms
							// since the last post and equal bytes, checked in the loop below.
							if (servDesc==lastPostServDesc && arLastPostRequest.length==arRequest.length && Math.abs(ThreadsPool.currentTimeMillis()-lLastPostTime)<1000){
								bSameAsLastPostRequest=true;
								arSameReply=arLastPostReply;
								for (int i=0;i<arRequest.length;i++){
									if (arRequest[i]!=arLastPostRequest[i]){
										bSameAsLastPostRequest=false;
										break;
									}
								}
							}
						}
						sState+=" ("+Compiler.getSimpleClassName(servDesc.getServlet().getClass())+")";
						baRequest=arRequest;
						// The servlet is called outside the lock, so a repeat found here skips the
						// call and returns the stored reply.
						baFileSource=bSameAsLastPostRequest ? arSameReply : servDesc.getServlet().handleRequest(arRequest);
						if (baFileSource==null) baFileSource=new byte[0];
						synchronized(this){
							lastPostServDesc=servDesc;
							arLastPostRequest=arRequest;
							arLastPostReply=baFileSource;
							lLastPostTime=ThreadsPool.currentTimeMillis();
						}
					}
				} else {
					synchronized(htSocketWithTimestamp){
						htSocketWithTimestamp.remove(socket);
					}
					bis=null;					
					// Routing without a body happens only when the request has no header named
					// ConnectionToServer.CONTENT_TYPE; otherwise an empty OK reply is sent.
					if (propsHeader.getProperty(ConnectionToServer.CONTENT_TYPE)==null) {
						if (sProxyHost!=null){
							String[] sarrHeader=new String[1];
							sOkHtmlHead=FILE_NOT_FOUND_HTML_HEAD;
							baFileSource=sendToProxy(sProxyHost,sPathOnProxy,null,sarrHeader);
							sOkHtmlHead=sarrHeader[0];
						} else if (servDesc!=null){
							try{
								// The servlet gets the query bytes; a HandledException becomes a
								// sys-header reply, and other throwables go to the outer catch.
								baFileSource= servDesc.getServlet().handleRequest(baRequest);
								if (baFileSource==null) baFileSource=new byte[0];
							} catch (HandledException hd){ 
								processException(remoteIP,hd,sState); 
								baFileSource=ConnectionToServer.addSysHeader(hd.toString()).getBytes(); 
							}
							// prepare to log the servlets classname...
							sState+=" ("+Compiler.getSimpleClassName(servDesc.getServlet().getClass())+")";
						} else{
// Serve the file
							if (!bFileServiceDisabled){
								// Avoid file browsing
								int i=sLogPath.indexOf("..");
								// Removes every ".." and rescans from the same index, because a
								// removal can join dots into a new pair: "a/../b" becomes "a//b"
								// and "...." becomes "".
								while(i>-1){
									sLogPath=sLogPath.substring(0,i)+sLogPath.substring(i+2);
									i=sLogPath.indexOf("..",i);
								}
								String sFileName=WEB_FOLDER+sLogPath.replace('/',File.separatorChar);
								File file=new File(sFileName);
								boolean bExists=file.exists();
								boolean bIsDir=bExists&&file.isDirectory();
								if (bExists) {
	//								Set correct content type
									int iContentTypePos=sOkHtmlHead.indexOf("content-type:");
	//								Set last modified header
									DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
									// Puts application/javascript for ".js", text/css for ".css"
									// or text/html after "content-type:", and inserts a
									// last-modified line with the file's time.
									sOkHtmlHead=
											sOkHtmlHead.substring(0,sOkHtmlHead.indexOf(' ',iContentTypePos)+1)+
											(sFileName.endsWith(".js")?"application/javascript":"text/"+(sFileName.endsWith(".css")?"css":"html"))+NEW_LINE+
										"last-modified: "+
										format.format(new java.util.Date(new File(sFileName).lastModified()))+
										sOkHtmlHead.substring(sOkHtmlHead.indexOf(NEW_LINE,iContentTypePos));
									// A directory whose original path lacks index.html gets an
									// empty body and a Refresh header; path "docs" redirects to
									// "/docs/index.html".
									if (bIsDir && sOrigPath.indexOf("index.html")==-1){
//										Set refresh
										sOkHtmlHead=
												sOkHtmlHead.substring(0,iContentTypePos)+
												"Refresh: 0; url=/"+sOrigPath+(sOrigPath.length()==0||sOrigPath.endsWith("/")?"":"/")+"index.html"+
												sOkHtmlHead.substring(iContentTypePos-NEW_LINE.length());
									} else {
										// The whole file is read into memory; guessContentType may
										// then set a Content-Type header that the merge step
										// applies.
										baFileSource=Compiler.readFile(sFileName);
//										Try to determine content type from filename
										guessContentType(sLogPath);
									}
								} else {
									// File not found
									sOkHtmlHead=FILE_NOT_FOUND_HTML_HEAD;
									// Missing files answer 404 with the current date and a fixed
									// marker as body.
									baFileSource=(new Date().toString()+" (v. "+"8.8.1.8.1"+")").getBytes();

								}
							} else { 
								sOkHtmlHead=FILE_NOT_FOUND_HTML_HEAD;
								baFileSource=(new String("File service disabled")).getBytes();
							}
						}
					}
					if (Compiler.byDebugDepth>3)System.out.println("<-"+sLogPath+" "+baFileSource.length);
				}
			} catch (Throwable t) {
				// Any failure counts against the IP, and the reply becomes a sys-header message
				// with the throwable's text under whatever head was set.
				addExceptionCount(remoteIP,1);
				if (bis!=null){
					// Stop from checking
					synchronized(htSocketWithTimestamp){
						htSocketWithTimestamp.remove(socket);
					}
				}
				processException(remoteIP, t, sState);
				baFileSource=ConnectionToServer.addSysHeader(t.toString()).getBytes();
			}
			// onResponse gets the request bytes (body or query) and the reply even when the reply
			// is an error message.
			if (servDesc!=null){
				servDesc.onResponse(baRequest, baFileSource);
			}
			// Nothing is written if the sweeper closed the socket during processing.
			if (socket.isClosed()){
				if (Compiler.byDebugDepth>2) System.out.println("Socket closed "+remoteIP);
			} else {
				if (listener!=null) listener.onWriteToIP(remoteIP, baFileSource,sState);
				Properties propsHeadFromServlet=(Properties) htThreadWithHeader.get(Thread.currentThread());
				if (propsHeadFromServlet!=null){
					// Merge http headers
					Enumeration en=propsHeadFromServlet.keys();
					while(en.hasMoreElements()){
						String sHeader=(String) en.nextElement();
						String sHeadValue=propsHeadFromServlet.getProperty(sHeader);
						int i=sOkHtmlHead.indexOf(sHeader+":");
						// An existing "Name:" line has its value replaced up to the line end; the
						// +2 skips the colon and the space after it.
						if (i>0){
							// Replace value
							int eoln=sOkHtmlHead.indexOf(NEW_LINE,i);
							sOkHtmlHead=sOkHtmlHead.substring(0,i+sHeader.length()+2)+sHeadValue+sOkHtmlHead.substring(eoln);
						} else {
							// Add new line
							int loln=sOkHtmlHead.lastIndexOf(NEW_LINE);
							if (loln>0){
								sOkHtmlHead=sOkHtmlHead.substring(0,loln)+NEW_LINE+sHeader+": "+sHeadValue+sOkHtmlHead.substring(loln);
							}						
						}
					}
				}
				// Appends the body length and repeats it under ConnectionToServer.LENGTH_NAME.
				if (sOkHtmlHead.endsWith("content-length: ")){
					sOkHtmlHead+=baFileSource.length+NEW_LINE
							+ConnectionToServer.LENGTH_NAME+": "+baFileSource.length;
				}
				// A blank line ends the head, and head plus body go out in one write.
				byte[] baHead=(sOkHtmlHead+NEW_LINE+NEW_LINE).getBytes();					
				byte[] baResult=new byte[baHead.length+baFileSource.length];
				System.arraycopy(baHead,0,baResult,0,baHead.length);
				System.arraycopy(baFileSource,0,baResult,baHead.length,baFileSource.length);
				OutputStream currentOutputStream = socket.getOutputStream();
				DataOutputStream bos = new DataOutputStream(currentOutputStream);
				bos.write(baResult);
				bos.flush();			
				currentOutputStream.flush();
				// SOAP replies wait 200 ms before the stream and socket are closed.
				if (bSoap) Thread.sleep(200);
				bos.close();
				socket.close();
			}  
		} catch (Throwable t) { 
			// Failures while writing are counted and logged, and the socket is closed if it is
			// still open.
			addExceptionCount(remoteIP,1);
			processException(remoteIP,t,sState);
			try{ if (socket!=null && !socket.isClosed()) socket.close(); } catch (Throwable t2){}
		} finally {
			// Clearing these tables keeps this request's IP, path and headers from being seen by
			// later work on the same thread.
			htThreadWithHeader.remove(Thread.currentThread());
			htThreadWithRemoteIp.remove(Thread.currentThread());
			htThreadWithRequestPath.remove(Thread.currentThread());
			htThreadWithRequestProperties.remove(Thread.currentThread());
		}
		if (Compiler.byDebugDepth>3)System.out.println("Processing duration: "+((ThreadsPool.currentTimeMillis()-lStart)/1000)+" sec.");
	}
	/**
	 * Adds one to the IP's count under the table lock, starting from zero for an unknown IP.
	 */
	public static void addExceptionCount(String remoteIP, int i) {
		synchronized(htIpToExceptionCount){
			Integer ie=(Integer) htIpToExceptionCount.get(remoteIP);
			if (ie==null) ie=new Integer(0);
			htIpToExceptionCount.put(remoteIP,new Integer(ie.intValue()+1));
		}
	}
	/**
	 * Copies the first iUsed bytes into a new array of iNewSize, which must be at least iUsed; the
	 * rest is zero.
	 */
	private static byte[] growRequestBuffer(byte[] baBuffer, int iUsed, int iNewSize) {
		byte[] baGrown=new byte[iNewSize];
		System.arraycopy(baBuffer,0,baGrown,0,iUsed);
		return baGrown;
	}
	private byte[] sendToProxy(String sProxyHost, String sPathOnProxy, byte[] baData, String[] sarrHeaders) throws Exception {
//		scheme://host:port
		ConnectionToServer.URLByteSender urlByteSender = ConnectionToServer.URLByteSender.getURLByteSender(sProxyHost);
		return urlByteSender.sendBytes(baData,sPathOnProxy,0L,ConnectionToServer.URLByteSender.DEFAULT_CONTENT_TYPE,sarrHeaders);
	}
	private void processException(String remoteIP,Throwable t,String sState){
		// Logs only at debug depth above 1, or above 0 for HandledException; EOF and
		// stream-corruption errors are printed but not passed to HandledException.onException.
		if (Compiler.byDebugDepth>1 || (Compiler.byDebugDepth>0 && t instanceof HandledException)){
			System.out.println(sState+" called from "+getRequestIP()+" ("+t.getClass().getName()+")");
			if (!(t instanceof EOFException) && !(t instanceof StreamCorruptedException))HandledException.onException(t);
		}
	}
	/**
	 * Reads bytes until CR LF and decodes them with the platform charset; a CR not followed by LF
	 * is kept, a lone LF stays in the line, and EOF mid-line throws.
	 */
	private String readLine(DataInputStream bis) throws Exception{
		VectorOfBytes vob=new VectorOfBytes();
		boolean bEnd=false;
		byte b;
		try{
			b=bis.readByte();
		} catch (EOFException e){
			// EOF before the first byte yields "", which process() treats as an empty request.
			return "";
		}
		while(!bEnd){
			if (b==13){
				byte b2=b;
				b=bis.readByte();
				if (b==10){
					bEnd=true;
				} else {
					vob.add(b2);
				}
			} else {
				vob.add(b);
				b=bis.readByte();
			}
		}
		return new String(vob.getArray());
	}
	static IExitable create(int port, ISocketProcessorListener listener, IServlet defaultServlet, boolean bSecured)throws Exception{
		return new SocketProcessor(port,listener, defaultServlet,bSecured);
	}
	/**
	 * One accept per call; an IP at the failure limit, or one the listener blocks, is closed
	 * without any reply.
	 */
	public void run(){
		if (!bExited) {
			Socket socket=null;
			try {
				socket = servSock.accept();
				String sIP=new StringBuffer().append(socket.getInetAddress().getHostAddress()).toString();
				if (Compiler.byDebugDepth>3)System.out.println("-<"+sIP);
				// Test for too many exceptions
				Integer ie=(Integer) htIpToExceptionCount.get(sIP);
				if (ie!=null && ie.intValue()>=iMaxExceptionCount || listener!=null && listener.isIpBlocked(sIP)){
					// Forbid any communication
					socket.close();
				} else {
					bufferiser.process(socket);
				}
			}catch (SSLException t){
				HandledException.onException(t);
				// After an SSLException the thread sleeps 1 s before the next accept.
				try{Thread.sleep(1000);}catch(Exception ee){};
			}catch (Throwable t) {
				// Once exit() has closed servSock, the resulting accept error is not logged.
				if (!bExited)HandledException.onException(t);
			}
		}
	}
	public void exit(){
		// The flag is set first, so a run() already in progress and body-reading loops stop before
		// the socket is closed.
		bExited=true;
		ThreadsPool.removePeriodicRunnable(this);
		((IExitable) bufferiser).exit();
		try{ servSock.close();} catch (Exception ee){}
	}
	public static String getRequestIP(){
		// These getters return null outside a request's thread.
		return (String) htThreadWithRemoteIp.get(Thread.currentThread());
	}
	/**
	 * @return path of request without "/" prefix
	 */
	public static String getRequestPath(){
		return (String) htThreadWithRequestPath.get(Thread.currentThread());		
	}
	public static String getRequestProperty(String sKey){
		Properties props=(Properties) htThreadWithRequestProperties.get(Thread.currentThread());
		return (props!=null?props.getProperty(sKey):null);
	}
	public static void addServletMapping(String sLogPath, IServletDescriptor servDescript) {
		// Keys must match the path as process() sees it: no leading "/" and no query.
		htPathToServletDesc.put(sLogPath,servDescript);
	}
	public static void removeServletMapping(String sLogPath) {
		htPathToServletDesc.remove(sLogPath);
	}
	/**
	 * @param sPathPrefix - prefix of the request path; null is stored as ""
	 * @param sHost - "scheme://host:port" to forward to, or "/path" to map onto a local path
	 */
	public static void addProxy(String sPathPrefix,String sHost){
		if (htPathToProxyHostAndPort==null){
			htPathToProxyHostAndPort=new Hashtable();
		}
		// A later call for the same prefix replaces the earlier target.
		htPathToProxyHostAndPort.put(sPathPrefix==null?"":sPathPrefix,sHost);
	}
	public static void removeProxy(String sPathPrefix){
		if (htPathToProxyHostAndPort!=null){
			htPathToProxyHostAndPort.remove(sPathPrefix==null?"":sPathPrefix);
		}
	}
	public static final void checkIP(String sIPFilter, String sUser)throws Exception{
		if (sIPFilter!=null && sIPFilter.trim().length()>0){
			boolean bPassed=false;
			String sRemIp=getRequestIP();
			String sList=sIPFilter;
			while(sList.length()>0){
				String sIP=sList;
				int i=sList.indexOf(',');
				if (i>-1){
					sIP=sList.substring(0,i).trim();
					sList=sList.substring(i+1).trim();
				} else {
					sList="";
				}
				if (sRemIp.startsWith(sIP)){
					bPassed=true;
					break;
				}
			}
			if (!bPassed){
				// Raised as HandledException so process() logs it and answers with its text.
				throw new HandledException("Connection from IP "+sRemIp+" is not allowed. User '"+sUser+"'");
			}
		}
	}
	public static void guessContentType(String sPath) {
		if (Compiler.isSet(sPath)){
			int i=sPath.lastIndexOf(".");
			if (i>-1){
				// The extension after the last dot is lowercased and matched by prefix, so
				// "x.JPEG" and "x.jpg" both give image/jpeg; unknown extensions set nothing.
				String sLCaseExt=sPath.toLowerCase().substring(i+1);
				if (sLCaseExt.startsWith("pdf")){
					setContentType("application/pdf");
				} else if (sLCaseExt.startsWith("jp")){
					setContentType("image/jpeg");
				} else if (sLCaseExt.startsWith("gif")){
					setContentType("image/gif");
				} else if (sLCaseExt.startsWith("doc")){
					setContentType("application/ms-word");
				} else if (sLCaseExt.startsWith("xls")){
					setContentType("application/ms-excel");
				} else if (sLCaseExt.startsWith("zip")){
					setContentType("application/zip");
				}
			}
		}
	}
	public static void setContentType(String sContentType) {
		setHeader(ConnectionToServer.CONTENT_TYPE,sContentType);
	}
	public static void setHeader(String sKey, String sValue) {
		// Headers are stored per thread, and a later value for the same key replaces the earlier
		// one before process() merges them.
		Properties props=(Properties) htThreadWithHeader.get(Thread.currentThread());
		if (props==null){
			props=new Properties();
			htThreadWithHeader.put(Thread.currentThread(),props);
		}
		props.put(sKey,sValue);
	}
}

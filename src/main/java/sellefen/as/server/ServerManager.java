/*
 * Keeps a static, process-wide table from port number to the IExitable built by
 * SocketProcessor.create, so a service started on a port can later be stopped by that port alone.
 * Every addService overload ends in the four-argument form, the only writer of the table.
 */
package sellefen.as.server;

import sellefen.as.client.IServlet;
import sellefen.util.IExitable;

import java.util.Hashtable;

//################################################################################
/**
 * verwaltet die Server-Dienste je Port
 */
public class ServerManager {
	//===============================================================
	/** Portnummer -> IExitable */
	private static Hashtable htPortAndExitable = new Hashtable();
	
	//===============================================================
	private ServerManager() {
		
	}
	
	//===============================================================
	public static void addService(int iPort) throws Exception {
		// Passes on no listener, no servlet and no security.
		addService(iPort, null, null);
	}
	
	//---------------------------------------------------------------
	public static void addService(int iPort, ISocketProcessorListener hProcessorListener, IServlet hServlet) throws Exception {
		addService(iPort, hProcessorListener, hServlet, false);
	}
	
	//---------------------------------------------------------------
	public static void addService(int iPort, ISocketProcessorListener hProcessorListener, IServlet hServlet, boolean bSecured) throws Exception {
		// A repeated port replaces the stored entry, so exitService afterwards reaches only the
		// newest service.
		htPortAndExitable.put(new Integer(iPort), SocketProcessor.create(iPort, hProcessorListener, hServlet, bSecured));
	}
	
	//---------------------------------------------------------------
	public static void exitService(int iPort) {
		// An unknown port yields null and so a NullPointerException, which is swallowed like any
		// failure of exit; the entry stays in the table.
		try {
			((IExitable) htPortAndExitable.get(new Integer(iPort))).exit();
		}
		catch (Exception ex) {
			// wenn fuer den Port kein Dienst laeuft
		}
	}
}
//################################################################################

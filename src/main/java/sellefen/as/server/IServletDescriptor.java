package sellefen.as.server;

import sellefen.as.client.IServlet;

//################################################################################
/**
 * identifiziert ein Servlet und schraenkt es optional auf einen IP-Bereich ein
 */
public interface IServletDescriptor {
	IServlet getServlet();
	/**
	 * Optional restriction of the servlet to an IP range; getMaxReadBytes is only asked after this
	 * IP check.
	 */
	String getIPFilter();
	
	/** Bestaetigung, dass der Client lebendig ist (nach Empfang aller Bytes) */
	void onResponse(byte[] message, byte[] reponse);
	
	/** Liefert -1, wenn die Menge unbegrenzt ist. Wird nach der IP-Verarbeitung aufgerufen */
	int getMaxReadBytes();
}
//################################################################################

package sellefen.as.client;

//################################################################################
/**
 * Servlet fuer die Client-Server-Kommunikation
 */
public interface IServlet {
	/**
	 * verarbeitet den Request vom Client und liefert die Response zurueck.
	 * 
	 * @param baAnfrage
	 * @throws Exception 
	 * @return null, wenn es keine Antwort gibt
	 */
	byte[] handleRequest(byte[] baAnfrage) throws Exception;
}
//################################################################################

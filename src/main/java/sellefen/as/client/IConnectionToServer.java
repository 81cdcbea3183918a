package sellefen.as.client;

import sellefen.util.IProcessorWithoutReturn;

//################################################################################
/**
 * server-spezifische Funktionen fuer eine Verbindung zu einem Server
 */
public interface IConnectionToServer {
	//============================================================================
	/**
	 * sendet eine Nachricht an den Server, ohne auf eine Antwort zu warten.
	 * 
	 * @param message
	 */
	void sendToServerAsynchron(byte[] message);
	
	//----------------------------------------------------------------------------
	/**
	 * sendet eine Nachricht an den Server. Die Antwort wird an hErgebnisVerwerter
	 * weitergegeben.
	 * 
	 * @param message 
	 * @param hErgebnisVerwerter 
	 */
	void sendToServerAsynchron(byte[] message, IProcessorWithoutReturn hErgebnisVerwerter);
	
	//----------------------------------------------------------------------------
	/**
	 * sendet eine Nachricht an den Server und wartet auf Antwort.
	 * 
	 * @param message
	 * @return byte[], wenn alles in Ordnung ist, ansonsten null
	 * @throws Exception
	 */
	byte[] sendToServerSynchron(byte[] message) throws Exception;
	
	//----------------------------------------------------------------------------
	/**
	 * forced das Senden und Empfangen von Daten.
	 * 
	 * @throws Exception
	 */
	void flush() throws Exception;
}
//################################################################################

package sellefen.as.server;

//################################################################################
public interface ISocketProcessorListener {
	//=====================================================================
	void onReadFromIP(String sIP, byte[] baReadBytes) throws Exception;
	
	//=====================================================================
	void onWriteToIP(String sIP, byte[] baWriteBytes, String sMeldungRest) throws Exception;
	
	//=====================================================================
	/** 
	 * VORSICHT: Diese Methode muss threadsicher implementiert werden!
	 * 
	 * @param sIP
	 * @return true, wenn die IP nicht mehr akzeptiert werden soll.
	 */
	boolean isIpBlocked(String sIP) throws Exception;
	
	//=====================================================================
	/** 
	 * Diese Methode muss threadsicher implementiert werden!
	 * 
	 * @return Passwort fuer sLogin (fuer sIP), wenn vorhanden ansonsten null
	 */
	String getPassword(String sLogin, String sIP) throws Exception;
}
//################################################################################

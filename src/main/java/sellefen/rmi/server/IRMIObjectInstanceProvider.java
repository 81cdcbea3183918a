package sellefen.rmi.server;

/**
 * A class named as <code>Provider&amp;parameter</code> in a remote call hands the
 * object on which <code>RMIServlet</code> invokes the method.
 */
public interface IRMIObjectInstanceProvider
{
	/**
	 * @param sParameter the part of the class name after '&amp;'
	 * @return the instance that the call is made on
	 * @exception Exception if the instance can't be had
	 */
	public Object getObjectInstance(String sParameter) throws Exception;
}

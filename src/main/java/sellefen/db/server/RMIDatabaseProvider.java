/*
 * Gives the RMI server layer a database instance by class name, loading the class with
 * Class.forName and passing it to Database.getDatabase.
 */
package sellefen.db.server;

import sellefen.rmi.server.IRMIObjectInstanceProvider;

public final class RMIDatabaseProvider implements IRMIObjectInstanceProvider
{
	public Object getObjectInstance(String classname) throws Exception
	{
		return getDatabase(Class.forName(classname));
	}

	public static Object getDatabase(Class cls) throws Exception
	{
		return Database.getDatabase(cls);
	}
}

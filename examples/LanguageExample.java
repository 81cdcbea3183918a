import jalrenix.base.BaseLanguage;
import jalrenix.base.BaseObjectWithChilds;
import sellefen.as.server.ServerManager;
import sellefen.db.client.DatabaseConnection;
import sellefen.rmi.server.RMIServlet;

/**
 * Example: "server PORT" serves the database by remote calls;
 * "client PORT" adds a few languages on that server, searches them and prints them.
 */
public class LanguageExample {
	public static void main(String[] args) throws Exception {
		// args[1] is the port in both modes, so missing or non-numeric arguments end main with an
		// exception before anything starts.
		int port = Integer.parseInt(args[1]);
		if (args[0].equals("server")) {
			BaseObjectWithChilds.setIsRunningOnServer(true);
			ServerManager.addService(port, null, new RMIServlet());
			System.out.println("serving on 127.0.0.1:" + port);
			return;
		}
		BaseObjectWithChilds.setDbConn(DatabaseConnection.getDbConn("127.0.0.1:" + port, "example", ""));
		String[][] languages = {{"English", "en"}, {"Deutsch", "de"}, {"Francais", "fr"}};
		for (String[] l : languages) {
			BaseLanguage language = new BaseLanguage();
			language.sName = l[0];
			language.sShortName = l[1];
			System.out.println("added " + l[0] + " at " + language.add());
		}
		BaseLanguage query = new BaseLanguage();
		query.sShortName = "de";
		// A BaseLanguage with only sShortName set serves as the search pattern; search gives
		// positions and getObjects loads the objects at them.
		for (Object o : query.getObjects(query.search())) {
			BaseLanguage found = (BaseLanguage) o;
			System.out.println("found " + found.sShortName + " = " + found.sName);
		}
		// An empty BaseLanguage restricts nothing, so the count covers every language stored so
		// far, including those of earlier runs.
		System.out.println("all: " + new BaseLanguage().search().length + " languages");
		System.exit(0);
	}
}

package sellefen.db.server;

import java.io.FileWriter;
import java.util.Arrays;

import sellefen.db.client.IDatabase;

/** A JVM that loads the databases of the classes given, writes their names to result.txt and prints READY. */
public final class DbMain {
	public static void main(String[] args) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String c : args) {
			IDatabase db = IDatabase.Factory.getDatabase(Class.forName(c));
			Object[] os = db.getObjects(db.getExistingPositions());
			String[] names = new String[os.length];
			for (int i = 0; i < os.length; i++)
				names[i] = (String) os[i].getClass().getField("sName").get(os[i]);
			sb.append(Arrays.toString(names)).append('\n');
		}
		try (FileWriter w = new FileWriter("result.txt")) {
			w.write(sb.toString());
		}
		System.out.println("READY");
		System.out.flush();
		while (System.in.read() != -1)
			;
		System.exit(0);
	}
}

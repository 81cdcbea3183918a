/*
 * Exercises the data classes with no client connection. Before all tests the database directory is
 * set and setIsRunningOnServer(true) is called, so add, update, search, delete and the tree
 * lookups run against the local Database. One test builds a parent and a child plus translations
 * for two languages; the other creates BaseInitialSettings, then saves a changed copy and reads it
 * back through both lookups.
 */
package jalrenix.base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellefen.db.server.Database;
import sellefen.util.Compiler;

/** The data classes used on the server itself: no connection, the database is used directly. */
public class BaseOnServerTest {
	public static class Leaf extends BaseObjectWithChilds {
		public String sName;
	}

	@BeforeAll
	static void onServer() throws Exception {
		Compiler.writeFile("issue4-onserver-db", null);
		Database.setDbDirectory("issue4-onserver-db");
		BaseObjectWithChilds.setIsRunningOnServer(true);
	}

	static BaseTranslation translation(int lang, String key, String value) {
		BaseTranslation t = new BaseTranslation();
		t.iLanguagePos = lang;
		t.sKey = key;
		t.sValue = value;
		return t;
	}

	@Test
	public void dataClassAndTranslationsOnServer() throws Exception {
		Leaf a = new Leaf();
		a.sName = "a";
		int p = a.add();
		Leaf b = new Leaf();
		b.sName = "b";
		int q = b.add();
		b.iParentPos = p;
		// Only iParentPos is written by this update, so afterwards getChildPos of p yields q.
		b.update(q, "iParentPos");
		assertArrayEquals(new int[] {q}, new Leaf().getChildPos(new int[] {p}, false));
		// With no pattern and sort "sName!" the first hit is b, so names come in descending order.
		Leaf found = (Leaf) new Leaf().getObject(new Leaf().search(null, "sName!")[0]);
		assertEquals("b", found.sName);
		b.delete(new int[] {q});
		// After q is deleted only p remains, so an empty Leaf pattern matches just p.
		assertArrayEquals(new int[] {p}, new Leaf().search());

		BaseLanguage de = new BaseLanguage(), en = new BaseLanguage();
		de.sShortName = "DE";
		en.sShortName = "EN";
		int d = de.add(), e = en.add();
		translation(d, "yes", "ja").add();
		translation(e, "yes", "yes").add();
		translation(d, "no", "nein").add();
		assertEquals("ja", BaseTranslation.getTranslations(d).getProperty("yes"));
		assertEquals("nein", BaseTranslation.getTranslations(d).getProperty("no"));
		// Translations are kept per language position: "no" was added only for d, so e's
		// Properties return null for it.
		assertNull(BaseTranslation.getTranslations(e).getProperty("no"));
	}

	@Test
	public void initialSettingsOnServer() throws Exception {
		// Relies on no BaseInitialSettings having been stored yet in this directory.
		assertNull(BaseInitialSettings.getInitialSettings());
		BaseInitialSettings init = new BaseInitialSettings();
		init.sMandantName = "m";
		init.iMaxPostSize = 1000;
		init.add();
		assertEquals("m", BaseInitialSettings.getInitialSettings().sMandantName);
		// Adding the settings also sets SocketProcessor.MAX_SIZE from iMaxPostSize, here 1000.
		assertEquals(1000, sellefen.as.server.SocketProcessor.MAX_SIZE);
		init.sMandantName = "n";
		// save on the object already added replaces it, so both getInitialSettings overloads then
		// return "n".
		init.save();
		assertEquals("n", BaseInitialSettings.getInitialSettings().sMandantName);
		assertEquals("n", ((BaseInitialSettings) BaseInitialSettings.getInitialSettings(BaseInitialSettings.class)).sMandantName);
	}
}

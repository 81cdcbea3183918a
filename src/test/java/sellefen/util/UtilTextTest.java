/*
 * Parses tab-separated rows into QueryResult, JSON into JSONElement and XML into XMLElement trees,
 * then checks lookups, formatters and conversions between them.
 */
package sellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class UtilTextTest {
	@Test
	public void queryResultFromStringWithFormatter() {
		// The first line names the columns; rows may end in LF or CRLF, giving two rows here, and
		// an empty string gives none.
		QueryResult q = new QueryResult("id\tname\n1\tann\r\n2\tbob");
		assertEquals(2, q.iRowCount);
		assertEquals("bob", q.getAsString("name", 1));
		assertEquals("1", q.getAsString(0, 0));
		assertThrows(RuntimeException.class, () -> q.getAsString("age", 0));
		// Formatters are per column and get the row index and the column's values; the null entry
		// leaves column 0 as is.
		q.arFormatter = new IArrayFormatter[] { null, (i, ar) -> ((String[]) ar)[i].toUpperCase() };
		assertEquals("ANN", q.getAsString("name", 0));
		assertEquals("2", q.getAsString(0, 1));
		assertEquals(0, new QueryResult("").iRowCount);
	}

	@Test
	public void jsonElementReadsAndFormats() throws Exception {
		// A quoted number still reads as int or long; array elements come back as Integer or
		// nested JSONElement.
		JSONElement j = new JSONElement("{\"s\":\"x\",\"n\":\"42\",\"ar\":[1,{\"k\":\"v\"}]}");
		assertEquals("x", j.getString("s"));
		assertEquals(42, j.getInt("n"));
		assertEquals(42L, j.getLong("n"));
		Object[] ar = j.getArray("ar");
		assertEquals(1, ar[0]);
		assertEquals("v", ((JSONElement) ar[1]).getString("k"));
		TreeSet<Object> keys = new TreeSet<>();
		for (Iterator<?> i = j.keys(); i.hasNext();)
			keys.add(i.next());
		assertEquals("[ar, n, s]", keys.toString());
		assertThrows(Exception.class, () -> j.get("none"));

		Properties p = new Properties();
		// Array items get name_index keys, and plain values get the separator appended, as s_
		// shows.
		new JSONElement("{\"s\":\"x\",\"ar\":[1,2]}").fillProperties(p, "_");
		assertEquals("{ar_0=1, ar_1=2, s_=x}", new java.util.TreeMap<>(p).toString());

		// Rows go under key "a" as objects keyed by column; getJsonString passes an object string
		// unchanged and wraps other values under "a".
		JSONElement rows = new JSONElement(JSONElement.formatQueryResult(new QueryResult("id\tname\n1\tann\n2\tbob")));
		assertEquals("bob", ((JSONElement) rows.getArray("a")[1]).getString("name"));
		assertEquals("{\"k\":1}", JSONElement.getJsonString("{\"k\":1}"));
		assertEquals("[2,3]", new JSONElement(JSONElement.getJsonString(new int[] { 2, 3 })).get("a").toString());
		assertEquals("t", new JSONElement(JSONElement.getJsonString("t")).getString("a"));
	}

	@Test
	public void xmlElementParsesTreeAndParams() throws Exception {
		// Double-quoted, single-quoted, unquoted and bare attributes are accepted; a bare one is
		// stored under the empty key with its name as value.
		XMLElement[] x = XMLElement.parse("<?xml version=\"1.0\"?>\n<root id=\"7\" name='x' flag>"
			+ "<item>one</item><Item k=v/><sub><x>1</x></sub><item>two</item></root>");
		assertEquals(1, x.length);
		XMLElement root = x[0];
		assertEquals("root", root.sTag);
		Properties p = root.getParams();
		assertEquals("7", p.get("id"));
		assertEquals("x", p.get("name"));
		assertEquals("flag", p.get(""));
		assertEquals(4, root.getChilds().length);
		// getChild ignores case and returns the first match, or null; getChilds counts all four
		// children.
		assertEquals("one", root.getChild("ITEM").getValue());
		assertEquals(0, root.getChild("item").getChilds().length);
		assertNull(root.getChild("none"));
		assertEquals("v", root.getChilds()[1].getParams().get("k"));
		// An element with children has its inner markup plus NEW_LINE as its value.
		assertEquals("<x>1</x>" + Compiler.NEW_LINE, root.getChild("sub").getValue());
		// Mismatched or unterminated tags throw HandledException.
		assertThrows(HandledException.class, () -> XMLElement.parse("<a><b></a>"));
		assertThrows(HandledException.class, () -> XMLElement.parse("<a"));
	}
}

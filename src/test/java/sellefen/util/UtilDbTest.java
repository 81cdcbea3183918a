/*
 * Tests RelationalDbConnectionPool against an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps
 * alive between connections, so both tests share it and its user sa. Covers property parsing, one
 * pool per driver and URL, reuse after release, credentials inside the URL and a rejected
 * password.
 */
package sellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import sellefen.util.RelationalDbConnectionPool.IRelationalDbConnection;

public class UtilDbTest {
	static final String DRV = "org.h2.Driver", URL = "jdbc:h2:mem:u7;DB_CLOSE_DELAY=-1";

	/**
	 * Parses a semicolon-separated key=value string; without a charset entry ISO-8859-1 is filled
	 * in.
	 */
	static Properties props(String pw) {
		return RelationalDbConnectionPool.getProperties("user=sa;password=" + pw);
	}

	@Test
	public void poolRunsQueriesAndReusesConnections() throws Exception {
		Properties p = props("pw");
		assertEquals("ISO-8859-1", p.getProperty(RelationalDbConnectionPool.CHARSET));
		assertEquals("UTF-8", RelationalDbConnectionPool.getProperties("a=1;charSet=UTF-8").getProperty("charSet"));
		RelationalDbConnectionPool pool = RelationalDbConnectionPool.getConnectionPool(DRV, URL, p);
		// The same driver and URL return the existing pool, even with null properties.
		assertSame(pool, RelationalDbConnectionPool.getConnectionPool(DRV, URL, null));
		IRelationalDbConnection c = pool.getConnection();
		Statement st = c.createStatement();
		st.execute("CREATE TABLE t(id INT, name VARCHAR(20), d DOUBLE)");
		// The raw JDBC connection runs the prepared insert; d gets 0.5, 1.0 and 1.5 for ids 1 to
		// 3.
		PreparedStatement ps = c.getRawConnection().prepareStatement("INSERT INTO t VALUES(?, ?, ?)");
		for (int i = 1; i <= 3; i++) {
			ps.setInt(1, i);
			ps.setString(2, "n" + i);
			ps.setDouble(3, i / 2.0);
			ps.executeUpdate();
		}
		ResultSet rs = st.executeQuery("SELECT id, name, d FROM t ORDER BY id");
		VectorOfIntegers ids = new VectorOfIntegers();
		VectorOfObjects names = new VectorOfObjects();
		VectorOfDoubles ds = new VectorOfDoubles();
		while (rs.next()) {
			ids.addFromResultset(rs, 1);
			names.addFromResultset(rs, 2);
			ds.addFromResultset(rs, 3);
		}
		assertArrayEquals(new int[] { 1, 2, 3 }, ids.getArray());
		assertArrayEquals(new Object[] { "n1", "n2", "n3" }, names.getArray());
		assertEquals(1.5, ds.elementAt(2));
		java.sql.Connection raw = c.getRawConnection();
		// Release closes statements made through the wrapper and returns it to the pool: the next
		// request gets the same wrapper and raw connection, a further one while it is held gets
		// another.
		c.releaseConnection();
		assertTrue(st.isClosed());
		IRelationalDbConnection c2 = pool.getConnection();
		assertSame(c, c2);
		assertSame(raw, c2.getRawConnection());
		assertNotSame(c2, pool.getConnection());
	}

	@Test
	public void connectionStringPoolAndWrongPassword() throws Exception {
		RelationalDbConnectionPool.getConnectionPool(DRV, URL, props("pw")).getConnection().getRawConnection();
		IRelationalDbConnection c = RelationalDbConnectionPool.getConnectionPool(DRV, URL + ";USER=sa;PASSWORD=pw").getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT CURRENT_USER");
		assertTrue(rs.next());
		assertEquals("SA", rs.getString(1));
		// IFEXISTS=TRUE stops H2 from creating a new database, so this attempt must fail on the
		// wrong password, which the message must mention.
		Exception e = assertThrows(Exception.class, () -> RelationalDbConnectionPool.getConnectionPool(DRV, URL + ";IFEXISTS=TRUE", props("bad")).getConnection().getRawConnection());
		assertTrue(e.getMessage().contains("password"), e.getMessage());
	}
}

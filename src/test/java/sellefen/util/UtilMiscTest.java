/*
 * Checks ObjectSerializer round trips, copies and zipping, Randomizer's bounds and seeded draws,
 * and FormatedDate's replaceable formatter.
 */
package sellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

public class UtilMiscTest {
	@Test
	public void objectSerializerRoundTrips() throws Exception {
		ObjectSerializer os = new ObjectSerializer();
		Map<String, Integer> m = new HashMap<>(Map.of("a", 1));
		assertEquals(m, os.deserializeObject(os.serializeObject(m)));
		String[] big = new String[2000];
		for (int i = 0; i < big.length; i++)
			big[i] = "s" + i;
		// A 2000-element array must come back as String[], not just Object[].
		Object back = os.deserializeObject(os.serializeObject(big));
		assertInstanceOf(String[].class, back);
		assertArrayEquals(big, (Object[]) back);
		// The nested Object[] holding only Integers comes back as Integer[], while the mixed outer
		// array stays Object[] and null stays null.
		Object[] mixed = (Object[]) os.getCopy(new Object[] { "a", new Object[] { 2, 3 }, null });
		assertEquals(Object[].class, mixed.getClass());
		assertArrayEquals(new Integer[] { 2, 3 }, (Object[]) mixed[1]);
		assertEquals(Integer[].class, mixed[1].getClass());
		assertNull(mixed[2]);

		assertEquals(m, os.getUnzipped(os.getZipped(m)));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		new ObjectOutputStream(plain).writeObject("raw");
		// getUnzipped also accepts plain serialised bytes that were never zipped.
		assertEquals("raw", os.getUnzipped(plain.toByteArray()));
		Compiler.writeFile("issue7-zip/a.txt", "A".getBytes());
		Compiler.writeFile("issue7-zip/b.txt", "BB".getBytes());
		// Files are read relative to the folder and zipped in the given order under those names.
		ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(os.getZippedFiles("issue7-zip/", new Object[] { "a.txt", "b.txt" })));
		assertEquals("a.txt", z.getNextEntry().getName());
		assertEquals("A", new String(z.readAllBytes()));
		assertEquals("b.txt", z.getNextEntry().getName());
		assertEquals("BB", new String(z.readAllBytes()));
	}

	@Test
	public void randomizerStaysInBounds() {
		// A bound of 1 or below yields 0.
		assertEquals(0, Randomizer.getRandom(1));
		assertEquals(0, Randomizer.getRandom(-5));
		long big = 1L << 40;
		boolean bAboveInt = false;
		for (int i = 0; i < 200; i++) {
			long l3e9 = Randomizer.getRandom(3000000000L);
			assertTrue(l3e9 >= 0 && l3e9 < 3000000000L);
			// About 28% of the range lies above Integer.MAX_VALUE, so over 200 draws at least one
			// such value is expected.
			bAboveInt |= l3e9 > Integer.MAX_VALUE;
			int r = Randomizer.getRandom(7);
			assertTrue(r >= 0 && r < 7);
			long l = Randomizer.getRandom(big);
			assertTrue(l >= 0 && l < big);
			// The seeded form also stays below its bound; with bound 1 it yields 0.
			int k = Randomizer.getRandom(10, 12345L);
			assertTrue(k >= 0 && k < 10, "" + k);
		}
		assertTrue(bAboveInt);
		assertTrue(Randomizer.bIsRandomized);
		assertEquals(0, Randomizer.getRandom(1, 3L));
		assertTrue(Randomizer.getRandomString(12).matches("[A-Za-z0-9]{12}"));
		assertEquals("", Randomizer.getRandomString(0));
		assertEquals(16, Randomizer.getRandomByteArray(16).length);
	}

	@Test
	public void formatedDateUsesTheFormater() {
		FormatedDate d = new FormatedDate(5000);
		assertEquals(new java.util.Date(5000).toString(), d.toString());
		// The static formatter also changes existing instances, so it is reset to null for other
		// tests.
		FormatedDate.formater = o -> "t=" + ((java.util.Date) o).getTime();
		assertEquals("t=5000", d.toString());
		FormatedDate.formater = null;
	}
}

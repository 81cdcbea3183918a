/*
 * Exercises Compiler's static helpers: date and number parsing and formatting, string editing,
 * reading, writing, copying and zipping files, shell processes, multipart extraction and runtime
 * compilation. Time zone, number separators, SOURCE and TARGET are static settings, so the compile
 * case runs in a child JVM whose working folder is on its class path. Files are written relative
 * to the working folder of the run.
 */
package sellefen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

public class UtilCompilerTest {
	static Date at(int y, int mo, int d, int h, int mi, int s) {
		// Months are 1-based here; clear resets milliseconds so built dates equal parsed ones
		// exactly.
		Calendar c = Compiler.getCalendar();
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		return c.getTime();
	}

	@Test
	public void parsesAndFormatsDates() throws Exception {
		// Fixes the zone so 14:30 local appears as 19:30 wherever the expected output is in UTC.
		Compiler.setTimeZone("America/New_York");
		Date d = at(2026, 12, 17, 14, 30, 5);
		assertEquals(d, Compiler.parseDate("17.12.2026 14:30:05"));
		assertEquals(d, Compiler.parseDate("17.12.26 14:30:05"));
		// Two-digit years, digits-only day, month and year with an HHmm time, slashes, and
		// month.year alone are all accepted; missing parts become zero or day 1.
		assertEquals(at(2026, 12, 17, 14, 30, 0), Compiler.parseDate("171226 1430"));
		assertEquals(at(2026, 12, 17, 0, 0, 0), Compiler.parseDate("17/12/2026"));
		assertEquals(at(2026, 12, 17, 0, 0, 0), Compiler.parseDate("171226"));
		assertEquals(at(2026, 12, 1, 0, 0, 0), Compiler.parseDate("12.2026"));
		// A time alone lands on the current day; "m" parses to midnight on the first of the
		// current month, and at midnight formatDateTime prints only the date.
		Date t = Compiler.parseDate("09:15");
		assertEquals("09:15", Compiler.formatTime(t));
		assertEquals(Compiler.formatDate(new Date()), Compiler.formatDate(t));
		assertEquals("01." + Compiler.formatMonth(new Date()), Compiler.formatDateTime(Compiler.parseDate("m"), false));
		assertEquals("17.12.2026", Compiler.formatDate(d));
		assertEquals("17.12.26 14:30", Compiler.formatDateTime(d, false));
		assertEquals("17.12.26 14:30:05", Compiler.formatDateTime(d, true, true));
		assertEquals("17.12.2026", Compiler.formatDateTime(at(2026, 12, 17, 0, 0, 0), false));
		assertEquals("17.12.26 19:30", Compiler.formatDateTime(d, true, false, true));
		assertEquals("17.12.26 19:30", Compiler.formatDateTime(Compiler.convertToUTC(d), true));
		assertEquals("14:30:05", Compiler.formatTime(d, true));
		// Null formats as empty, empty text parses to null, and unreadable text throws
		// HandledException.
		assertEquals("", Compiler.formatDate(null));
		assertNull(Compiler.parseDate(""));
		assertThrows(HandledException.class, () -> Compiler.parseDate("soon"));
	}

	@Test
	public void parsesAndFormatsNumbers() throws Exception {
		// By default an apostrophe groups thousands and a point marks decimals, rounded to the
		// requested places; parsing also takes a comma as decimal point and blank input as 0.
		assertEquals("1'234.57", Compiler.formatNumber(1234.567, 2));
		assertEquals(1234.5, Compiler.parseNumber("1'234.5"));
		assertEquals(12.5, Compiler.parseNumber("12,5"));
		assertEquals(0, Compiler.parseNumber(" "));
		// These settings are static and are not reset here.
		Compiler.setNumberFormatSeparators('.', ',');
		assertEquals("1.234,50", Compiler.formatNumber(1234.5, 2));
		assertEquals(1234.5, Compiler.parseNumber("1.234,5"));
		Compiler.setNumberFormatSeparators(' ', ',');
		// A space grouping separator prints no grouping, and a point is still read as decimal
		// point.
		assertEquals("1234,5", Compiler.formatNumber(1234.5, 1));
		assertEquals(12.5, Compiler.parseNumber("12.5"));
		assertThrows(java.text.ParseException.class, () -> Compiler.parseNumber("x"));
	}

	@Test
	public void editsStrings() throws Exception {
		assertEquals("a-b-c", Compiler.replace("a, b, c", ", ", "-"));
		// A quoted field keeps its separator, a trailing separator yields an empty last field, and
		// an empty string yields no fields.
		assertArrayEquals(new String[] { "a", "b,c", "d", "" }, Compiler.split("a,\"b,c\",d,", ","));
		assertEquals(0, Compiler.split("", ",").length);
		String s = "<a href='x y'>\"&\"</a>";
		// With false, spaces become %20 and double quotes stay; with true the result decodes back
		// to the original.
		assertEquals("&lt;a%20href=&aposx%20y&apos&gt;\"&amp;\"&lt;/a&gt;", Compiler.htmlEncode(s, false));
		assertEquals(s, Compiler.htmlDecode(Compiler.htmlEncode(s, true)));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Compiler.getMD5("abc"));
	}

	@Test
	public void readsWritesCopiesAndZipsFiles() throws Exception {
		String dir = "issue7-files/";
		// writeFile creates the missing folders a and b.
		Compiler.writeFile(dir + "a/b/c.txt", "hello".getBytes());
		Compiler.copyFiles(dir + "a", dir + "copy");
		assertEquals("hello", new String(Compiler.readFile(dir + "copy/b/c.txt")));
		// The zip entry takes the bare file name, not the path.
		Compiler.zipFile(dir + "a/b/c.txt", dir + "c.zip");
		try (ZipInputStream z = new ZipInputStream(new FileInputStream(dir + "c.zip"))) {
			assertEquals("c.txt", z.getNextEntry().getName());
			assertEquals("hello", new String(z.readAllBytes()));
		}
		// Writing null deletes the path, even a folder with contents; readFile then returns null.
		Compiler.writeFile(dir + "copy", null);
		assertFalse(new File(dir + "copy").exists());
		assertNull(Compiler.readFile(dir + "copy/b/c.txt"));
	}

	@Test
	public void executesProcesses() throws Exception {
		new File("issue7-proc").mkdirs();
		// The redirection shows commands run through a shell; output on standard error makes the
		// call throw HandledException carrying that text.
		Compiler.executeProcess("echo hi > issue7-proc/h.txt");
		assertEquals("hi\n", new String(Compiler.readFile("issue7-proc/h.txt")));
		HandledException e = assertThrows(HandledException.class, () -> Compiler.executeProcess("echo oops >&2", 5000));
		assertEquals("oops", e.getMessage().trim());
		// A timeout shorter than the run throws; the third argument goes to standard input, and
		// the call must return well before its 5 s limit once the process ends.
		assertThrows(HandledException.class, () -> Compiler.executeProcess("sleep 1", 200));
		long t = System.currentTimeMillis();
		Compiler.executeProcess("read x; echo got $x > issue7-proc/p.txt", 5000, "abc");
		assertEquals("got abc\n", new String(Compiler.readFile("issue7-proc/p.txt")));
		assertTrue(System.currentTimeMillis() - t < 4000);
	}

	@Test
	public void extractsFirstFilePartOfMultipart() throws Exception {
		// Only the body between the blank line and the CRLF before the next boundary is returned;
		// with two parts, only the first.
		String part = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nab\r\ncd\r\n";
		byte[] one = (part + "--XyZ--\r\n").getBytes();
		assertEquals("ab\r\ncd", new String(Compiler.getMultipartBytes(one)));
		byte[] two = (part + part.replace("ab", "zz") + "--XyZ--\r\n").getBytes();
		assertEquals("ab\r\ncd", new String(Compiler.getMultipartBytes(two)));
	}

	/** Runs in its own JVM with its working folder on the class path, as compile loads the class from there. */
	public static class CompileMain {
		/**
		 * Wraps a method body as ugen.Hi, whose static hi() returns the body's value.
		 */
		static byte[] src(String sBody) {
			return ("package ugen; public class Hi { public static Object hi() { " + sBody + " } }").getBytes();
		}

		public static void main(String[] a) {
			try {
				run();
			} catch (Throwable e) {
				e.printStackTrace(System.out);
			}
			System.exit(0);
		}

		/**
		 * Compiles and loads Hi, then compiles a body flagged as unchecked; expects the error to
		 * mention it and both Hi.class and Hi.java to still hold the first version. Prints the
		 * four results after "R:".
		 */
		static void run() throws Exception {
			// The running JVM's version, so the class it produces loads in this JVM.
			Compiler.SOURCE = Compiler.TARGET = System.getProperty("java.specification.version");
			String dir = Compiler.HOME_PATH + "ugen";
			Compiler.compile("ugen.Hi", src("return \"v1\";"), dir);
			String r = Class.forName("ugen.Hi").getMethod("hi").invoke(null) + " ";
			byte[] v1 = Compiler.readFile("ugen/Hi.class");
			try { // javac writes the class but reports an unchecked call on its error output
				Compiler.compile("ugen.Hi", src("java.util.List l = new java.util.ArrayList(); l.add(1); return l;"), dir);
			} catch (HandledException e) {
				r += e.getMessage().contains("unchecked") + " ";
			}
			r += java.util.Arrays.equals(v1, Compiler.readFile("ugen/Hi.class")) + " "
				+ new String(Compiler.readFile("ugen/Hi.java")).contains("v1");
			System.out.println("R:" + r);
		}
	}

	@Test
	public void compilesAndLoadsAClassAndRestoresBothFilesAfterAFailure() throws Exception {
		// Clears an earlier compile folder, then runs CompileMain there with "." on its class
		// path; only its "R:" line on standard output decides the result.
		Compiler.writeFile("issue7-compile", null);
		File dir = new File("issue7-compile");
		dir.mkdirs();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path") + File.pathSeparator + ".", CompileMain.class.getName())
			.directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out.contains("R:v1 true true true"), out);
	}
}

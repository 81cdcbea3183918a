/*
 * Holds two standalone tests. The first writes an attachment file straight into the folder that
 * BaseProperty.getAttachmentPath gives for the Document class and reads it back through a
 * Document, whose scanNumber names the file and whose scanBytes pairs with the attachment name
 * "scan". The second checks that ThreadsPool.currentTimeMillis moves forward on its own.
 */
package jalrenix.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sellefen.as.client.ConnectionToServer;
import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;

public class AttachmentAndClockTest {
	public static class Document extends BaseObjectWithChilds {
		private static final long serialVersionUID = 1;
		public int scanNumber;
		public byte[] scanBytes;
	}

	@Test
	public void readsAttachmentFromServerFolder() throws Exception {
		String sClass = Document.class.getName();
		// The key has the class name's length because it later goes through ende together with the
		// name's ASCII bytes.
		byte[] key = new byte[sClass.length()];
		java.util.Arrays.fill(key, (byte) 0x5a);
		byte[] data = "attached".getBytes();
		ConnectionToServer.ende(data, key);
		ConnectionToServer.ende(key, sClass.getBytes("ASCII"));
		// The stored file is the processed key followed by the processed data.
		byte[] file = new byte[key.length + data.length];
		System.arraycopy(key, 0, file, 0, key.length);
		System.arraycopy(data, 0, file, key.length, data.length);
		// The file name is the scanNumber value, here 3.
		Compiler.writeFile(BaseProperty.getAttachmentPath(sClass) + 3, file);

		Document doc = new Document();
		doc.scanNumber = 3;
		assertArrayEquals("attached".getBytes(), doc.getAttachmentBytes("scan"));
	}

	@Test
	public void poolClockAdvancesByItself() throws Exception {
		long start = ThreadsPool.currentTimeMillis();
		long deadline = System.currentTimeMillis() + 3000;
		// Polls every 20 ms for at most 3 s and stops as soon as the pool clock leaves its start
		// value.
		while (ThreadsPool.currentTimeMillis() == start && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertTrue(ThreadsPool.currentTimeMillis() > start);
	}
}

/*
 * Writes a pack file into the test class-path root, then reads it back through PackedResources to
 * check an image, a text entry, a compressed entry, a plain entry and a missing key. The index
 * holds each entry's length, its key without the leading slash and a byte 13. The body follows
 * with the entries in the same order as the keys.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackedResourcesTest {

	@BeforeClass
	public static void startDevice() {
		// The headless device starts before the test because PackedResources returns lcdui Images.
		Emulator.game();
	}

	/** Writes a pack in the format PackedResources reads: sizes, an index of keys without their first character, then the data. */
	static void writePack(String name, String[] keys, byte[][] entries) throws Exception {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream indexOut = new DataOutputStream(index);
		for (int i = 0; i < keys.length; i++) {
			indexOut.writeInt(entries[i].length);
			// The first character is dropped, so "/pic.png" is stored as "pic.png".
			indexOut.write(keys[i].substring(1).getBytes("US-ASCII"));
			// Byte 13 ends each key in the index.
			indexOut.write(13);
			body.write(entries[i]);
		}
		// The pack is written to the class-path root so that "/test.pak" resolves as a resource.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(
				new File(PackedResourcesTest.class.getResource("/").toURI().getPath(), name)));
		// Twelve counts the three 4-byte header ints: this total, the index size and the entry
		// count.
		out.writeInt(12 + index.size() + body.size());
		out.writeInt(index.size());
		out.writeInt(keys.length);
		index.writeTo(out);
		body.writeTo(out);
		out.close();
	}

	@Test
	public void readsImageTextAndCompressedEntries() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(24, 6, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
		// "abc" as literals, then a copy of six bytes from where "a" was written
		byte[] packed = { 10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3 };
		byte[] plain = { 1, 2, 3, 4, 5 };
		writePack("test.pak", new String[] { "/pic.png", "/text.ars", "/map.bin", "/raw.bin" },
				new byte[][] { png.toByteArray(), "剑|A sword|".getBytes("UTF-8"), packed, plain });

		PackedResources pack = new PackedResources("/test.pak");
		Image image = pack.getImage("/pic.png");
		assertNotNull(image);
		assertEquals(24, image.getWidth());
		assertEquals(6, image.getHeight());
		assertEquals("剑|A sword|", pack.getString("/text.ars"));
		assertEquals("abcabcabc", new String(pack.getUnpackedBytes("/map.bin"), "US-ASCII"));
		assertArrayEquals(plain, pack.getUnpackedBytes("/raw.bin"));
		// An absent key gives index -1, and getString returns null for it.
		assertEquals(-1, pack.findEntry("/missing"));
		assertNull(pack.getString("/missing"));
	}
}

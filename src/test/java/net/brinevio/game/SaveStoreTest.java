/*
 * Saves a slot through SaveStore and reads it back, checking that the file is a whole number of
 * 8-byte blocks and never shows the written name as plain bytes. Flipping a single bit must make
 * load refuse the slot and report version -1. A second test covers PacketBuffer copies at offsets
 * and BuddyAllocator reusing pages it has freed.
 */
package net.brinevio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {

	@Test
	public void slotIsWrittenEncryptedAndReadBackAndACorruptedSlotIsRefused() {
		Platform.activity = Robolectric.buildActivity(Activity.class).get();
		SaveStore store = new SaveStore(4096);
		PacketBuffer out = store.prepareWrite();
		out.writeInt(123456);
		out.writeString("player one");
		store.save(0);

		byte[] file = Platform.loadCachedFile(0);
		assertEquals(0, file.length % 8);
		byte[] plain = JsonUtils.toUtf8Bytes("player one");
		// The window the size of the UTF-8 name slides over every offset of the file, so the name
		// may not appear at any position.
		for (int i = 0; i + plain.length <= file.length; i++) {
			assertFalse(Arrays.equals(plain, Arrays.copyOfRange(file, i, i + plain.length)));
		}

		SaveStore loaded = new SaveStore(4096);
		// A separate SaveStore instance reads from the file alone and not from the writer's
		// memory.
		PacketBuffer in = loaded.load(0);
		assertEquals(2, loaded.version);
		assertEquals(123456, in.readInt());
		assertEquals("player one", in.readString());

		// Changing one bit at byte 20 must fail load's checks, so the damaged slot is refused
		// rather than returned with altered data.
		file[20] ^= 1;
		Platform.writeCachedFile(0, file, 0, file.length);
		SaveStore other = new SaveStore(4096);
		assertNull(other.load(0));
		assertEquals(-1, other.version);
	}

	@Test
	public void buffersCopyFromTheGivenPlaceAndFreedTopBlocksAreReused() {
		PacketBuffer source = new PacketBuffer(8);
		// Offset 2 and length 4 skip the two 9s, so the buffer holds 1, 2, 3, 4, which readInt
		// returns big-endian as 0x01020304.
		source.writeBytes(new byte[] { 9, 9, 1, 2, 3, 4 }, 2, 4);
		source.flip();
		assertEquals(0x01020304, source.readInt());
		// The read position goes back to the start so that transferFrom copies the same four bytes
		// and consumes them, leaving remaining at 0.
		source.seekStart(0);
		PacketBuffer copy = new PacketBuffer(4);
		copy.transferFrom(source, 4);
		copy.flip();
		assertEquals(0x01020304, copy.readInt());
		assertEquals(0, source.remaining());

		BuddyAllocator pages = new BuddyAllocator(16, 4096);
		int first = pages.allocate(4096);
		int second = pages.allocate(4096);
		pages.free(first);
		pages.free(second);
		// both freed pages are found again, and no third page is started
		assertTrue((pages.allocate(4096) & 0xFFFFFF) < 8192);
		assertTrue((pages.allocate(4096) & 0xFFFFFF) < 8192);
	}
}

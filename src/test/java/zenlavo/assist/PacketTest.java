/*
 * Checks that HXReadPacket reads back, in the same order and with the same values, every kind of
 * field HXWritePacket writes. It also checks that the buffer size counts each field's bytes. A
 * second test checks that HXStringUnit.getStringByByteArray reads from a start index up to the
 * next zero byte.
 */
package zenlavo.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
	@Test
	public void everyWriteReadsBackInOrder() {
		HXWritePacket w = new HXWritePacket(64);
		w.writeChar('A');
		w.writeUnsignedChar((byte) 0xF0);
		w.writeShort((short) -2);
		w.writeUnsignedShort(0xABCD);
		w.writeInt(0x01020304);
		w.writeUnsignedInt(0xFFFFFFFEL);
		w.writeString("设备");
		w.writeByte(new byte[] {9, 8, 7}, 2);
		w.writeByte(new byte[] {5});
		// Each term is one field: 1+1+2+2+4+4 for the numbers, 7 for the string, 2 because
		// writeByte with a length copies only that many bytes, and 1 for the last array, so 24 in
		// all.
		assertEquals(1 + 1 + 2 + 2 + 4 + 4 + 7 + 2 + 1, w.getBuffSize());
		// little-endian: the int's low byte comes first
		assertArrayEquals(new byte[] {4, 3, 2, 1}, java.util.Arrays.copyOfRange(w.getBuff(), 6, 10));

		HXReadPacket r = new HXReadPacket(w.getBuff());
		assertEquals('A', r.readChar());
		assertEquals((byte) 0xF0, r.readUnsignedChar());
		assertEquals(-2, r.readShort());
		assertEquals(0xABCD, r.readUnsignedShort());
		assertEquals(0x01020304, r.readInt());
		assertEquals(0xFFFFFFFEL, r.readUnsignedInt());
		assertEquals("设备", r.readString());
		assertArrayEquals(new byte[] {9, 8}, r.readByte(2));
		assertArrayEquals(new byte[] {5}, r.readByte(1));
	}

	@Test
	public void stringEndsAtTheNextZero() {
		byte[] buf = {'x', 'a', 'b', 0, 'c', 0, 0};
		assertEquals("ab", HXStringUnit.getStringByByteArray(buf, 1));
		assertEquals("c", HXStringUnit.getStringByByteArray(buf, 4, buf.length));
		// Starting on a zero byte gives an empty string.
		assertEquals("", HXStringUnit.getStringByByteArray(buf, 6));
	}
}

/*
 * Exercises two frame formats: HXNetProtocol builds and scans net frames, and HXMiniData builds
 * and scans mini frames. A scan takes a buffer and a length, fills the frame object and the
 * TzhBoolean, and returns how many bytes the caller may drop. It returns 0 while a frame is still
 * incomplete, and the bytes up to and including a frame once one is found. ok.b tells whether that
 * frame was valid.
 */
package zenlavo.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	TzhNetFrame_Cmd cmd = new TzhNetFrame_Cmd();
	TzhBoolean ok = new TzhBoolean();

	/**
	 * Concatenates the arrays, in order, into a new array; it is used to put junk bytes around
	 * frames.
	 */
	static byte[] join(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + p.length);
			System.arraycopy(p, 0, all, at, p.length);
		}
		return all;
	}

	@Test
	public void frameIsFoundWithEveryField() {
		byte[] data = {1, 2, 3};
		byte[] frame = HXNetProtocol.hxNetCreateFrame("ab", data.length, data, true);
		byte[] tcp = HXNetProtocol.hxNetCreateFrame("ab", data.length, data, false);
		assertEquals(frame.length, HXNetProtocol.hxNetGetFrame(frame, frame.length, cmd, ok));
		assertTrue(ok.b);
		assertArrayEquals("ab".getBytes(), cmd.flag);
		assertEquals(3, cmd.parameter_len);
		assertArrayEquals(data, Arrays.copyOf(cmd.parameter, 3));
		// parameter holds one byte more than parameter_len, and the next line shows that the extra
		// byte is the checksum.
		assertEquals(4, cmd.parameter.length);
		assertEquals(cmd.checksum & 0xff, cmd.parameter[3] & 0xff);
		assertEquals(frame[frame.length - 1], cmd.end);
		assertEquals(frame.length, cmd.frame_len);
		// With 3 data bytes, cutting 5 bytes (3 data, 1 checksum, 1 end byte) leaves the part of
		// the frame before its data.
		assertArrayEquals(Arrays.copyOf(frame, cmd.frame_len - 5), cmd.frame_head);
		// isUdp comes back in the head byte
		byte udpHead = cmd.head;
		// The same cmd is reused, so head now holds the TCP frame's value, which is compared with
		// the UDP value saved above.
		HXNetProtocol.hxNetGetFrame(tcp, tcp.length, cmd, ok);
		assertTrue(ok.b);
		assertTrue(udpHead != cmd.head);
	}

	@Test
	public void framesAreFoundPastGarbage() {
		byte[] one = HXNetProtocol.hxNetCreateFrame("", 1, new byte[] {7}, false);
		byte[] two = HXNetProtocol.hxNetCreateFrame("x", 2, new byte[] {8, 9}, false);
		byte[] buf = join(new byte[] {0, 1, 2}, one, new byte[] {3, 4}, two);
		int used = HXNetProtocol.hxNetGetFrame(buf, buf.length, cmd, ok);
		assertTrue(ok.b);
		// The three junk bytes go with the first frame, and the two junk bytes before the second
		// frame go with it on the next scan.
		assertEquals(3 + one.length, used);
		assertEquals(0, cmd.flag.length);
		assertEquals(7, cmd.parameter[0]);
		buf = Arrays.copyOfRange(buf, used, buf.length);
		assertEquals(buf.length, HXNetProtocol.hxNetGetFrame(buf, buf.length, cmd, ok));
		assertTrue(ok.b);
		assertArrayEquals(new byte[] {8, 9}, Arrays.copyOf(cmd.parameter, cmd.parameter_len));
		assertEquals(0, HXNetProtocol.hxNetGetFrame(new byte[0], 0, cmd, ok));
		assertFalse(ok.b);
	}

	@Test
	public void partFrameWaitsAndBadChecksumIsDropped() {
		byte[] frame = HXNetProtocol.hxNetCreateFrame("ab", 3, new byte[] {1, 2, 3}, false);
		// One byte short, nothing is consumed, so the caller keeps the bytes and scans again when
		// more arrive.
		assertEquals(0, HXNetProtocol.hxNetGetFrame(frame, frame.length - 1, cmd, ok));
		assertFalse(ok.b);
		// Changing the byte before the end byte spoils the checksum: the frame is still consumed
		// so the stream moves on, but ok.b is false.
		frame[frame.length - 2]++;
		assertEquals(frame.length, HXNetProtocol.hxNetGetFrame(frame, frame.length, cmd, ok));
		assertFalse(ok.b);
	}

	@Test
	public void miniFrameIsFoundAndCheckedLikeTheNetFrame() {
		TzhMiniData mini = new TzhMiniData();
		byte[] para = {4, 'u', 0};
		byte[] frame = HXMiniData.miniDataCreate(para.length, para);
		byte[] buf = join(new byte[] {1}, frame, frame);
		// Limited to frame.length, the scan sees the junk byte and a frame missing its last byte,
		// so it drops only the junk byte and reports no frame.
		assertEquals(1, HXMiniData.miniDataGet(buf, frame.length, mini, ok));
		assertFalse(ok.b);
		assertEquals(1 + frame.length, HXMiniData.miniDataGet(buf, buf.length, mini, ok));
		assertTrue(ok.b);
		assertEquals(3, mini.parameter_len);
		assertArrayEquals(para, Arrays.copyOf(mini.parameter, 3));
		assertEquals(frame.length, mini.frame_len);
		assertEquals(frame[0], mini.head);
		assertEquals(frame[frame.length - 1], mini.end);
		assertArrayEquals(Arrays.copyOf(frame, 3), mini.frame_head);
		// A wrong end byte makes the frame invalid, yet all of its bytes are consumed.
		frame[frame.length - 1]++;
		assertEquals(frame.length, HXMiniData.miniDataGet(frame, frame.length, mini, ok));
		assertFalse(ok.b);
	}
}

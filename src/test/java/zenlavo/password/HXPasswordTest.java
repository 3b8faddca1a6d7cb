/*
 * Checks the six-byte key genPasswordKey derives from a string, for a non-empty and an empty
 * string.
 */
package zenlavo.password;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HXPasswordTest {
	@Test
	public void keyIsTheMd5Prefix() {
		// MD5("abc") = 900150983cd24fb0...
		assertArrayEquals(new byte[] {(byte) 0x90, 0x01, 0x50, (byte) 0x98, 0x3c, (byte) 0xd2}, HXPassword.genPasswordKey("abc"));
		assertArrayEquals(new byte[6], HXPassword.genPasswordKey(""));
	}
}

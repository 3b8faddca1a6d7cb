/*
 * Stores the low eight bits of a char in a byte array at a given index.
 */
package zenlavo.assist;

public class HXByteUtil {
	// 在pos处写入一个字节的字符
	public static void putChar(byte[] buf, char c, int pos)
	{
		buf[pos] = (byte) c;
	}
}

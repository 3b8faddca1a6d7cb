/*
 * Converts a short to and from a two-byte array, and widens a signed byte to an unsigned char in
 * the range 0 to 255.
 */
package zenlavo.assist;

// 数字与字节数组互转，低字节在前(与HXWritePacket、HXReadPacket一致)
public class HXNumberTrByte {
	public static char byteToChar(byte b)
	{
		return (char) (b & 0xff);
	}

	public static byte[] shortToByte(short s)
	{
		byte[] b = new byte[2];
		b[0] = (byte) (s >> 0);
		b[1] = (byte) (s >> 8);
		return b;
	}

	public static short byteToShort(byte[] b)
	{
		return (short) ((b[1] & 0xff) << 8 | (b[0] & 0xff));
	}
}

/*
 * Builds a String from the bytes that start at a given offset and run up to the first zero byte or
 * the array's end, decoding them as UTF-8. Both overloads use the same logic.
 */
package zenlavo.assist;

import java.io.UnsupportedEncodingException;

public class HXStringUnit {
	public static String getStringByByteArray(byte []byAry, int aryStartPos, int aryLen)
	{
		String str = null;
		int buflen=0;
		
		for(int i=aryStartPos; i<byAry.length;i++)
		{
			if(0==byAry[i])
			{
				break;
			}
			else
			{
				buflen++;
			}
		}
		
		// Also reached when the start is at or past the array end, so the result is an empty
		// string, not null.
		if(0==buflen)
		{
			return "";
		}
		
		byte[] kbyte = new byte[buflen];
		
		for(int i=0;i<buflen;i++)
		{
			kbyte[i] = byAry[aryStartPos+i];
		}
		
		try {
			str = new String(kbyte,"utf-8"); 
		} catch (UnsupportedEncodingException e) {
			
		}
		
		return str;
	}

	public static String getStringByByteArray(byte []byAry, int aryStartPos)
	{
		String str = null;
		int buflen=0;
		
		for(int i=aryStartPos; i<byAry.length;i++)
		{
			if(0==byAry[i])
			{
				break;
			}
			else
			{
				buflen++;
			}
		}
		
		if(0==buflen)
		{
			return "";
		}
		
		byte[] kbyte = new byte[buflen];
		
		for(int i=0;i<buflen;i++)
		{
			kbyte[i] = byAry[aryStartPos+i];
		}
		
		try {
			str = new String(kbyte,"utf-8"); 
		} catch (UnsupportedEncodingException e) {
			
		}
		
		return str;
	}
}

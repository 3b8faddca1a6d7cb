/*
 * Writes fields into a fixed-size byte array in little-endian order, the same layout HXReadPacket
 * reads, with pos counting the bytes written so far. The array never grows, so writing beyond its
 * capacity (10240 bytes by default) throws an index exception. getBuff returns the whole backing
 * array, and only its first getBuffSize() bytes are valid.
 */
package zenlavo.assist;

public class HXWritePacket {
    private int             pos=0; //数组元素位置
    private byte[] pWritebuf=null;

    public byte[] getBuff()
    {
    	return pWritebuf;
    }

    public int getBuffSize()
    {
    	return pos;
    }

    public HXWritePacket()
	{
		this.writeInit(10240);
	}

    public HXWritePacket(int tmpBuffSize)
    {
    	this.writeInit(tmpBuffSize);
    };
    
    
	/**
	 * Rewinds for reuse without clearing the array; older bytes past pos stay until they are
	 * overwritten.
	 */
	public void writeInit()
	{
	    pos=0;                     //数组元素位置
	}
	
	public void writeInit(int tmpBuffSize) {
		pos=0;                     //数组元素位置
		pWritebuf = new byte[tmpBuffSize];
	}
	
	public void writeChar(char c)
    {  
		HXByteUtil.putChar(pWritebuf, c, pos);
        pos++;  
    }

	public void writeUnsignedChar(byte c)
    {  
		pWritebuf[pos] = c;
        pos++;  
    }

	public void writeShort(short s)
    {
        pWritebuf[pos+1] = (byte)(s >> 8);
        pWritebuf[pos] = (byte)(s >> 0);  
        pos+=2;  
    }

	public void writeUnsignedShort(int s)
    {  
        pWritebuf[pos+1] = (byte)(s >> 8);  
        pWritebuf[pos] = (byte)(s >> 0);  
        pos+=2;  
    }

	public void writeInt(int i)
    {  
        pWritebuf[pos+3] = (byte)(i >> 24);  
        pWritebuf[pos+2] = (byte)(i >> 16);  
        pWritebuf[pos+1] = (byte)(i >> 8);  
        pWritebuf[pos] = (byte)(i >> 0);
        pos+=4;  
    }

	public void writeUnsignedInt(long i)
    {
        // Only the low 32 bits are stored, so 4294967295L becomes four 0xFF bytes.
        pWritebuf[pos+3] = (byte)(i >> 24);  
        pWritebuf[pos+2] = (byte)(i >> 16);  
        pWritebuf[pos+1] = (byte)(i >> 8);  
        pWritebuf[pos] = (byte)(i >> 0);
        pos+=4; 
        
    } 

	public void writeString(String str)
    { 
		// getBytes uses the platform default charset, which is UTF-8 on Android and matches
		// readString's decoding; a zero byte is then added as the terminator.
		byte strb[] = str.getBytes(); 
		System.arraycopy(strb, 0, pWritebuf, pos, strb.length);  
		pos+=strb.length;
		pWritebuf[pos] = 0;
		pos++;
    }

	public void writeByte(byte[] data,int len)
    {  
		System.arraycopy(data, 0, pWritebuf, pos, len);  
		pos+=len;
    }
	
	public void writeByte(byte[] data)
    {  
		System.arraycopy(data, 0, pWritebuf, pos, data.length);  
		pos+=data.length;
    }

}

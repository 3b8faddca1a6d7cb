/*
 * Reads little-endian fields and zero-terminated strings one after another from a byte array,
 * moving a shared position forward after each read. readInit or the byte[] constructor must supply
 * the buffer before any read, and reset rewinds to the start of the same buffer. Fixed-width reads
 * check no bounds, so reading past the end throws an index exception.
 */
package zenlavo.assist;

public class HXReadPacket {
	private int             pos=0;                      //数组元素位置
	private byte[] pRecvbuf=null;          //数据缓冲区

    
	public HXReadPacket() {
		this.reset();
	}
	
    public HXReadPacket(byte[] buff) {
    	this.reset();
    	this.readInit(buff);
    };

    //pos置零
	public void reset()
	{
		pos=0;
	}
	
	public void readInit(byte[] buff)
	{
		this.reset();
		pRecvbuf=buff;
	}
	
	public char readChar()  
    {  
        char value = HXNumberTrByte.byteToChar(pRecvbuf[pos]);  
        pos++;  
        return value;
    }

	public byte readUnsignedChar()  
    {  
        byte value = pRecvbuf[pos]; 
        pos++;  
        return value;  
    }

	public short readShort()
    {  
        // The low byte comes first, so bytes 0x34 then 0x12 give 0x1234. The high byte is
        // sign-extended, but the short cast drops those extra bits.
        short r = (short) (pRecvbuf[pos+1] << 8 | pRecvbuf[pos]&0xff);  
        pos+=2;  
        return r;  
    }

	public int readUnsignedShort()
    {  
        int r = ((pRecvbuf[pos+1]&0xff) << 8 | (pRecvbuf[pos]&0xff));
        pos+=2;  
        return r;  
    }

	public int readInt()
    {
        int i = (pRecvbuf[pos+3]&0xff) << 24 | (pRecvbuf[pos+2]&0xff) << 16 | (pRecvbuf[pos+1]&0xff) << 8 | (pRecvbuf[pos]&0xff);   
        pos+=4;  
        return i;  
    }

	public long readUnsignedInt()
    {
        // The long cast keeps the top byte unsigned, so four 0xFF bytes give 4294967295 here but
        // -1 from readInt.
        long i = (long)(pRecvbuf[pos+3]&0xff) << 24 | (pRecvbuf[pos+2]&0xff) << 16 | (pRecvbuf[pos+1]&0xff) << 8 | (pRecvbuf[pos]&0xff);   
        pos+=4;  
        return i;  
    }

    public String readString()
    {
        String str=HXStringUnit.getStringByByteArray(pRecvbuf, pos);
        // 按原始字节数前移(非法UTF-8重新编码后长度会变)，再跳过结尾的0
        while(pos<pRecvbuf.length && 0!=pRecvbuf[pos]) pos++;
        // Steps past the terminator; if the buffer holds no zero, pos ends one past its end.
        pos++;
        return str;
    }

	public byte[] readByte(int len)
    {
        byte[] da=new byte[len];
        System.arraycopy(pRecvbuf, pos, da, 0, len); 
        pos+=len;
        return da;
    }
};

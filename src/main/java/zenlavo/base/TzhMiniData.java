/*
 * A public-field holder that HXMiniData.miniDataGet receives as its output argument.
 */
package zenlavo.base;

public class TzhMiniData{
	public byte   head;
	public short  parameter_len;	// 参数部分字节长度
	public byte[] parameter;		// 参数部分:参数部分+校验和
	public byte   end;
	public byte[] frame_head;		// 小包协议头
	public int    frame_len;		// buf的有效长度 
}

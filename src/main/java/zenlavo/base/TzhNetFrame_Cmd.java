package zenlavo.base;

public class TzhNetFrame_Cmd
{
	public byte head; // 命令头
	public byte[] flag; // 标志
	public short parameter_len; // 参数部分字节长度
	public byte[] parameter; // 参数部分:参数部分+校验和
	public byte end; // 命令尾
	public int checksum; // 校验和
	public byte[] frame_head; // 整个协议完整头(包括接收到的byte数组里面的整个协议头) (udp、tcp对外使用的部分)
	public int frame_len; // buf的有效长度 (udp、tcp对外使用的部分)
}

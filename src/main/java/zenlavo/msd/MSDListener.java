package zenlavo.msd;

import java.util.EventListener;

/**
 * Receives packet-send callbacks, received UDP data and error events.
 */
public interface MSDListener extends EventListener {
	/**
	 * 数据包发送的回调
	 * @param packid
	 */
	public void send_cb(MSDPacket packid);
	
	/**
	 * UDP收到数据的回调
	 * @param buff
	 * @param len
	 * @param fromIP
	 * @param port
	 */
	public void recvfrom(byte[] buff, int len, String fromIP, int port);
	
	/**
	 * 有错误事件抛出
	 * @param code
	 * @param msg
	 * @param data
	 */
	public void err(int code, String msg, MSDPacket data);
}

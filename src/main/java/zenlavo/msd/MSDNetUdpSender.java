package zenlavo.msd;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends datagrams on the given socket from a thread of its own, in the order sendTo was called.
 * host is a name or an IPv4 address, looked up on that thread.
 */
public class MSDNetUdpSender extends Thread{
	private DatagramSocket m_socket;
	private volatile boolean m_thread;
	private LinkedBlockingQueue<MSDPacket> m_queue = new LinkedBlockingQueue<MSDPacket>();
	
	public MSDNetUdpSender(DatagramSocket socket) {
		m_socket = socket;
	}
	
	public void startSender() {
		m_thread = true;
		this.start();
	}
	
	public void stopSender() {
		m_thread = false;
	}
	
	/* 动态长度的缓存区 */
	public void sendTo(String host, int port, byte[] bs) {
		sendTo(host, port, bs, bs.length);
	}
	
	/* 固定长度的缓存区: 只发送前len个字节 */
	public void sendTo(String host, int port, byte[] buf, int len) {
		byte[] data = new byte[len];
		System.arraycopy(buf, 0, data, 0, len);
		m_queue.add(new MSDPacket(0, host, port, data));
	}
	
	@Override
	public void run() {
		while(m_thread) {
			try {
				MSDPacket p = m_queue.poll(100, TimeUnit.MILLISECONDS);
				if(null != p) {
					m_socket.send(new DatagramPacket(p.data, p.data.length, InetAddress.getByName(p.ip), p.port));
				}
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Receives UDP datagrams on a bound port and hands each one to registered MSDNetUdpDelegate
 * listeners, running its own thread for the receive loop. Outgoing data goes through an
 * MSDNetUdpSender built on the same socket. The constructor starts both, so the object is live
 * once built. stopNet stops the sender, closes the socket and clears the loop flag; the blocked
 * receive then throws, which ends the thread.
 */
package zenlavo.msd;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSDNetUdp extends Thread{

	private byte[] m_recvBuf;
	private DatagramPacket m_recvPacket;
	private DatagramSocket m_socket;
	private boolean m_thread;
	
	private MSDNetUdpSender udpSender;
	
	/*----------事件消息-----------*/
	private CopyOnWriteArrayList eventListener = new CopyOnWriteArrayList();
	
	public void addListener(MSDNetUdpDelegate listener) {
		eventListener.add(listener);
	}

	public void removeListener(MSDNetUdpDelegate listener) {
		eventListener.remove(listener);
	}
	
	/**
	 * Each listener gets a cloned copy of the whole receive buffer plus the valid length, so the
	 * next receive cannot overwrite what it holds.
	 */
	private void notify_recvfrom(String fromIP, int port, byte[] buff, int len) {
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()) {		//迭代更新
			MSDNetUdpDelegate sl=(MSDNetUdpDelegate) iterator.next();
			sl.recvfrom(fromIP, port, buff, len);
		}
	}
	
	
	public MSDNetUdp(int bindPort) throws SocketException {
		// Datagrams longer than 5000 bytes are cut to this size by receive.
		m_recvBuf = new byte[5000];
		
		// The constructor already calls startNet, so a second call would start this thread again,
		// which Thread.start rejects.
		this.startNet(bindPort);
	}
	
	public void startNet(int bindPort) throws SocketException {		
		m_thread = true;
		m_socket = new DatagramSocket(bindPort);
		udpSender = new MSDNetUdpSender(m_socket);
		m_recvPacket = new DatagramPacket(m_recvBuf, m_recvBuf.length);
		
		udpSender.startSender();
		this.start();
	}
	
	public void stopNet() {
		udpSender.stopSender();
		m_socket.close();
		m_thread = false;
	}
	
	/* 动态长度的缓存区 */
	public void sendTo(String host, int port, byte[] bs) {
		udpSender.sendTo(host, port, bs);
	}
	
	/* 固定长度的缓存区 */
	public void sendTo(String host, int port, byte[] buf, int len) {
		udpSender.sendTo(host, port, buf, len);
	}
	
	@Override
	public void run() {
		try {
			while(m_thread) {				
				m_socket.receive(m_recvPacket);
				notify_recvfrom(m_recvPacket.getAddress().getHostAddress(), 
						m_recvPacket.getPort(), m_recvPacket.getData().clone(), m_recvPacket.getLength());
				sleep(10);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
}

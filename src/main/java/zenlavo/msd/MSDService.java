/*
 * Provides acknowledged delivery over UDP on top of MSDNetUdp. sendMSUDP only queues an
 * "MUDP"-framed packet under the write lock; the servThread loop retransmits the head of that
 * queue until an "SUDP" reply with the same IP, port and ID arrives through the ull delegate, or
 * until its 3000 ms window lapses. The same delegate answers incoming "MUDP" packets with an
 * "SUDP" reply, skips immediate repeats and hands payloads to MSDListener objects. sendDUDP and
 * sendto send once with no retry, and the constructor starts the loop so queued packets go out as
 * soon as they are added.
 */
package zenlavo.msd;

import android.util.Log;

import zenlavo.assist.HXNumberTrByte;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// UDP可靠数据传输动能
// 定时发送列表数据，直到收到确认或超时

public class MSDService
{
	/**
	 * Age limit, measured from initPacketTime, after which the head packet is dropped with error
	 * 100; acks and timeouts reset this clock for every queued packet, so each packet gets a full
	 * window once it reaches the head.
	 */
	int reSendKeepTime = 3000;// mS(3秒-一直找不到就放弃)
	/**
	 * Minimum gap between resends of the head packet; with the loop sleeping 10 ms, resends land
	 * about every 60 ms, roughly 50 tries within the 3000 ms window.
	 */
	int reSendDelay = 50;// mS
	volatile boolean isThreadRuning = false;

	/**
	 * Holds MSDListener objects; the notify methods iterate a snapshot, so a callback may add or
	 * remove listeners without disturbing the current pass.
	 */
	private CopyOnWriteArrayList eventListener = new CopyOnWriteArrayList();

	/**
	 * Pending reliable packets in send order; only the head is ever transmitted, so later packets
	 * wait until it is acknowledged or times out.
	 */
	List<MSDPacket> listMSDData = new ArrayList<MSDPacket>();
	ReadWriteLock lock = new ReentrantReadWriteLock();
	Lock read = lock.readLock();
	Lock write = lock.writeLock();

	MSDNetUdp m_udp = null;
	/**
	 * ID for the next sendMSUDP packet; it starts at a random value and is incremented per packet,
	 * wrapping as a short.
	 */
	short _msudp_id = 0;

	/**
	 * With recvMSport and recvMSpackID, the source of the last accepted MUDP packet; a packet
	 * matching all three is acknowledged again but not delivered twice.
	 */
	String recvMSip = null;
	int recvMSport = 0;
	short recvMSpackID = 0;

	public MSDService(int listenPort) throws SocketException
	{

		try
		{
			m_udp = new MSDNetUdp(listenPort);
			m_udp.addListener(ull); // 监听最终结果
			Random random = new Random();
			_msudp_id = (short) (Math.abs(random.nextInt()) % 100);

		} catch (SocketException e)
		{
			e.printStackTrace();
			notify_err(101, "init udp fail", null);
			throw e; // 构造时尚无监听者，由调用者得知
		}

		startService();
	}

	public void startService()
	{
		// A second call while running does not start a second sender thread.
		if (true == isThreadRuning)
		{
			return;
		}

		isThreadRuning = true;

		new Thread(servThread).start(); // 定时发送线程

	}

	public void stopService()
	{
		// Only clears the flag; the sender loop ends within about 10 ms, the socket stays open,
		// and startService can start a new loop later.
		isThreadRuning = false;
	}

	public void sendDUDP(byte[] data, String host_or_ipv4, int port, String devname)
	{
		String[] astr = {devname};
		sendDUDP(data, host_or_ipv4, port, astr);
	}

	public void sendto(byte[] data, String host_or_ipv4, int port)
	{
		// Sends raw bytes once, without framing, queueing or acknowledgement.
		m_udp.sendTo(host_or_ipv4, port, data, data.length);

	}

	/**
	 * Sends one unacknowledged frame: "DUDP", the device names joined by commas, a zero byte, then
	 * the payload. Example: names {"a","b"} and 3 data bytes give "DUDPa,b", 0, then the 3 bytes,
	 * 11 bytes in all.
	 */
	public void sendDUDP(byte[] data, String host_or_ipv4, int port, String[] aryDevname)
	{
		int n = 0;
		String dstStr = "";

		// 生成以逗号分隔的设备名字符串

		for (String s : aryDevname)
		{
			n++;
			if (aryDevname.length != n) // 最后一项,不加逗号
			{
				dstStr += s + ",";
			} else
			{
				dstStr += s;
			}
		}

		// The buffer reserves 1024 bytes beyond the payload for prefix, names and separator; only
		// sendlen bytes are sent.
		byte[] dstbuf = new byte[1024 + data.length];
		int sendlen = 0;

		// prefix
		System.arraycopy(new byte[] {'D', 'U', 'D', 'P'}, 0, dstbuf, sendlen, 4);
		sendlen += 4;

		// devname
		byte[] dnb = dstStr.getBytes();
		System.arraycopy(dnb, 0, dstbuf, sendlen, dnb.length);
		sendlen += dnb.length;

		// 分隔符
		System.arraycopy(new byte[] {0}, 0, dstbuf, sendlen, 1);
		sendlen += 1;

		// data
		System.arraycopy(data, 0, dstbuf, sendlen, data.length);
		sendlen += data.length;

		m_udp.sendTo(host_or_ipv4, port, dstbuf, sendlen);

	}

	/**
	 * Queues the packet for the sender thread and returns its ID; nothing goes on the wire here.
	 * The frame is "MUDP", the 2-byte ID, then the payload. The same MSDPacket is later passed to
	 * send_cb on acknowledgement or to err with code 100 on timeout.
	 */
	public int sendMSUDP(byte[] data, String host_or_ipv4, int port)
	{

		// 时序wx,尽量不要乱
		write.lock();

		byte[] dstbuf = new byte[6 + data.length];
		int sendlen = 0;

		// prefix
		System.arraycopy(new byte[] {'M', 'U', 'D', 'P'}, 0, dstbuf, sendlen, 4);
		sendlen += 4;

		// packetID
		byte[] ranid = HXNumberTrByte.shortToByte(_msudp_id);
		System.arraycopy(ranid, 0, dstbuf, sendlen, 2);
		sendlen += 2;

		// data
		System.arraycopy(data, 0, dstbuf, sendlen, data.length);
		sendlen += data.length;

		MSDPacket packet = new MSDPacket(_msudp_id, host_or_ipv4, port, dstbuf);
		listMSDData.add(packet);
		_msudp_id++;

		write.unlock();

		return packet.packetID;

	}

	/**
	 * Handles every datagram from MSDNetUdp under the write lock, so it never overlaps the
	 * sender's read-locked step; listener callbacks run while that lock is held.
	 */
	MSDNetUdpDelegate ull = new MSDNetUdpDelegate() {
		@Override
		public void recvfrom(String fromIP, int port, byte[] buff, int len)
		{
			write.lock();

			// Acknowledgement: bytes 4-5 carry the confirmed ID, and only a queued packet whose
			// IP, port and ID all match is completed.
			if ((buff[0] == 'S') && (buff[1] == 'U') && (buff[2] == 'D') && (buff[3] == 'P') && (len >= 6))
			{
				byte[] rmbyt = new byte[2];
				System.arraycopy(buff, 4, rmbyt, 0, rmbyt.length);
				short rmid = HXNumberTrByte.byteToShort(rmbyt);

				for (Iterator<MSDPacket> it = listMSDData.iterator(); it.hasNext();)
				{
					MSDPacket st = it.next();
					if ((st.ip.equals(fromIP) == true) && (st.port == port) && (st.packetID == rmid))
					{
						notify_send_reback(st);
						it.remove();

						Log.d("MSDService", "" + st.packetID);

						// 其他由于进入队列的，重新复王查找时间
						long tmpTime = System.currentTimeMillis();
						for (MSDPacket p : listMSDData)
						{
							p.initPacketTime = tmpTime;
						}

					}
				}

			} else if ((buff[0] == 'M') && (buff[1] == 'U') && (buff[2] == 'D') && (buff[3] == 'P') && (len >= 6))
			{

				// Reliable packet from a peer: the "SUDP" reply with the same ID goes out before
				// the repeat check, so a peer whose earlier ack was lost gets another one.
				byte[] rmbyt = new byte[2];
				System.arraycopy(buff, 4, rmbyt, 0, rmbyt.length);
				short rmid = HXNumberTrByte.byteToShort(rmbyt);

				// 回送
				byte[] dstbuf = new byte[6];
				int sendlen = 0;

				// prefix
				System.arraycopy(new byte[] {'S', 'U', 'D', 'P'}, 0, dstbuf, sendlen, 4);
				sendlen += 4;

				// packetID
				byte[] ranid = HXNumberTrByte.shortToByte(rmid);
				System.arraycopy(ranid, 0, dstbuf, sendlen, 2);
				sendlen += 2;

				m_udp.sendTo(fromIP, port, dstbuf);

				// 重复包，不需要再回调
				if ((recvMSpackID != rmid) || (recvMSport != port) || (recvMSip.equals(fromIP) == false))
				{
					// 最后判断包id，不要重复
					byte[] adat = new byte[len - 6];
					// The payload follows the 6-byte header; a 10-byte packet delivers 4 bytes.
					System.arraycopy(buff, 6, adat, 0, adat.length);

					notify_recvfrom(adat, adat.length, fromIP, port);

					// Only the latest source and ID are remembered, so an older packet arriving
					// after a newer one is delivered again.
					recvMSip = fromIP;
					recvMSport = port;
					recvMSpackID = rmid;
				}

			}
			else
			{
				// Any other datagram goes to listeners unchanged, with its full length.
				notify_recvfrom(buff, len, fromIP, port);
			}
			
			write.unlock();

		}

	};

	// 定时提交数据，
	public Runnable servThread = new Runnable() {
		@Override
		public void run()
		{

			try
			{

				System.out.println("MSDService Start to send");

				// Each pass handles only the head packet under the read lock, which keeps ull and
				// sendMSUDP out while it checks, resends or removes.
				synchronized (listMSDData)
				{
					while (isThreadRuning)
					{
						read.lock();

						Iterator<MSDPacket> it = listMSDData.iterator();
						if (it.hasNext())
						{
							long tmpTime = System.currentTimeMillis();
							MSDPacket dp = it.next();

							// Timeout: with initPacketTime at 0 and the clock at 3001, the head is
							// reported through err with code 100 and dropped.
							if (tmpTime - dp.initPacketTime > reSendKeepTime)
							{
								// 移除
								notify_err(100, "timeout packet remove", dp);
								Log.d("MSDService", "" + dp.packetID);
								it.remove();

								// 其他由于进入队列的，重新复王查找时间
								for (MSDPacket p : listMSDData)
								{
									p.initPacketTime = tmpTime;
								}

							} else if (tmpTime - dp.sendPacketLastTime > reSendDelay)
							{
								// Resends only after more than 50 ms since the last send; dp.data
								// already holds the MUDP header built by sendMSUDP.
								dp.sendPacketLastTime = tmpTime; // 发送时间更新
								// 发送数据
								m_udp.sendTo(dp.ip, dp.port, dp.data); // 发送,并不可靠-必须等待确认回信

								Log.d("MSDService", "" + dp.packetID + " time=" + (tmpTime - dp.initPacketTime) + "");
							}
						}

						read.unlock();

						// The sleep is outside the lock, so ull and sendMSUDP can take the write
						// lock between passes.
						Thread.sleep(10); // 10 ms
					}
				}
			} catch (Throwable t)
			{
				// An exception ends the loop without clearing isThreadRuning, so startService will
				// then return without starting a new loop.
				t.printStackTrace();
			}
		}
	};

	public void addListener(MSDListener listener)
	{
		eventListener.add(listener);
	}

	public void removeListener(MSDListener listener)
	{
		eventListener.remove(listener);
	}

	private void notify_err(int codeID, String msg, MSDPacket packet)
	{
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
		{
			MSDListener sl = (MSDListener) iterator.next();
			sl.err(codeID, msg, packet);
		}
	}

	private void notify_recvfrom(byte[] buff, int len, String ipv4, int port)
	{
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
		{
			MSDListener sl = (MSDListener) iterator.next();
			sl.recvfrom(buff, len, ipv4, port);
		}
	}

	/**
	 * Called from ull with the acknowledged packet, before it is removed from the queue.
	 */
	private void notify_send_reback(MSDPacket packet)
	{
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
		{
			MSDListener sl = (MSDListener) iterator.next();
			sl.send_cb(packet);
		}
	}

};

package zenlavo.msd;

import zenlavo.assist.HXStringUnit;
import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDev
{
	/**
	 * Loop condition for the receiver thread, the housekeeping thread and the quickSearch timer;
	 * stopService clears it and closes the socket so a blocked receive returns.
	 */
	volatile Boolean isStartSearchService = false;// 搜索是否已经初始化
	Boolean is_find = false;

	private CopyOnWriteArrayList eventListener = new CopyOnWriteArrayList();

	/**
	 * cmd and isOK are overwritten by each recvfromUDPData call and read straight afterwards.
	 */
	TzhNetFrame_Cmd cmd = null;
	TzhBoolean isOK = null;
	MSDSearchDevInfo sdinfo = null;

	/**
	 * Devices keyed by sender IP and port; adding and removing entries takes the write lock.
	 */
	List<MSDSearchDevInfo> onlineDevice; // 已经在线的设备列表

	private static final String BC_IP = "228.0.0.8";// 组播地址
	private static final int BC_PORT = 12345;

	/**
	 * 0 lets the system pick a free local port for the multicast socket.
	 */
	private int listenPort = 0;

	private static final int PACK_SIZE = 4096;// 最大数据传输长度,4K
	MulticastSocket sock;
	InetAddress bcAddr;

	ReadWriteLock lock = new ReentrantReadWriteLock();
	Lock read = lock.readLock();
	Lock write = lock.writeLock();

	public SearchDev() throws SocketException
	{
		sdinfo = new MSDSearchDevInfo();
		cmd = new TzhNetFrame_Cmd();
		isOK = new TzhBoolean();
		onlineDevice = new ArrayList<MSDSearchDevInfo>();// 已经在线的设备列表
		isStartSearchService = false;
		startService(0);// 启动服务

	}

	public void startService()
	{
		startService(0);
	}

	/**
	 * Time of the last periodic search round; its initial 0 makes the first loop pass send at
	 * once.
	 */
	public long lastSendTime;

	public void startService(int listenPort)
	{
		// 初始化一次
		if (true == isStartSearchService)
		{
			return;
		}

		this.listenPort = listenPort;

		// Set before init so the receiver thread's loop condition already holds when it starts.
		isStartSearchService = true;
		try
		{
			init();
		} catch (IOException e)
		{
			e.printStackTrace();
			stopService(); // 未能开启：清除标志并关闭套接字，以便再次开启
			return;
		}

		Runnable th = new Runnable() {
			@Override
			public void run()
			{
				// 定期查询
				while (isStartSearchService)
				{
					// 10秒查询一下
					if ((isStartSearchService == true) && (System.currentTimeMillis() - lastSendTime > 10000))
					{
						// Each round sends five frames 10 ms apart.
						for (int i = 0; i < 5; i++)
						{
							sendSearch();
							try
							{
								Thread.sleep(10);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}

						lastSendTime = System.currentTimeMillis();
					}

					// 扫描不定期查询
					write.lock();
					Iterator<MSDSearchDevInfo> it = onlineDevice.iterator();
					while (it.hasNext())
					{
						MSDSearchDevInfo st = it.next();

						// 21 s spans two 10-second rounds, so a device answering at least one of
						// every two rounds is kept; one last heard at t=0 is dropped at the first
						// check after t=21 s. Offline listeners run while the write lock is held.
						if ((System.currentTimeMillis() - st.lastSearchTime) > 21 * 1000)
						{
							// 发出下线通知
							notify_offline(st);
							it.remove();// 移除
						}

					}
					write.unlock();

					try
					{
						Thread.sleep(1000); // 1sec
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			}
		};
		new Thread(th).start();

		// 快速搜索
		quickSearch();
	}

	public void stopService()
	{
		// Closing the socket makes a blocked receive throw, after which the receiver thread sees
		// the cleared flag.
		isStartSearchService = false;

		if (sock != null)
		{
			sock.close();
		}
		sock = null; // 关闭组播
	}

	public void clearSearchDev()
	{
		// Entries are dropped without Offline notifications.
		write.lock();
		onlineDevice.clear();// 清空已经在线的设备列表
		write.unlock();
	}

	public void init() throws IOException
	{
		sock = new MulticastSocket(listenPort);
		bcAddr = InetAddress.getByName(BC_IP);
		sock.joinGroup(bcAddr);
		sock.setLoopbackMode(false); // 参数为disable，false表示启用本地回环

		// 接收数据
		Runnable th_mult = new Runnable() {
			@Override
			public void run()
			{
				while (isStartSearchService == true)
				{
					try
					{

						// A fresh 4096-byte buffer each pass; a longer datagram is cut to this
						// size.
						DatagramPacket inpack = new DatagramPacket(new byte[PACK_SIZE], PACK_SIZE);

						if (null != sock)
						{
							// 接收数据
							sock.receive(inpack);

							// 获得读取到的数据长度
							int len = inpack.getLength();

							if (len > 0)
							{
								// clone copies the whole 4096-byte buffer; len tells
								// recvfromUDPData how much of it is valid.
								recvfromUDPData(inpack.getAddress().getHostAddress(), inpack.getPort(), inpack.getData().clone(), inpack.getLength());
							}
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						// After an I/O error the group is left and the socket closed; the loop
						// then only sleeps in 10 ms steps until the flag is cleared, and
						// sendSearch sends nothing while sock is null.
						if (sock != null)
						{

							try
							{
								sock.leaveGroup(bcAddr);
							} catch (Exception e1)
							{
								e1.printStackTrace();
							}

							sock.close();
							sock = null;
						}
					}

					// 接收阻塞
					try
					{
						Thread.sleep(10);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};

		new Thread(th_mult).start();

	}

	public void sendSearch()
	{
		if (sock != null)
		{

			byte[] s = HXNetProtocol.hxNetCreateFrame("", 0, new byte[0], true);
			// 重新封装需要发送的数据报的数据
			DatagramPacket outpack = new DatagramPacket(new byte[0], 0, bcAddr, BC_PORT);

			outpack.setData(s);

			try
			{
				// Checked again because stopService may null the socket or clear the flag from
				// another thread after the outer check.
				if ((null != sock) && (true == isStartSearchService))
				{
					sock.send(outpack);// 发送数据
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public List<MSDSearchDevInfo> getDevList()
	{
		// 返回在线列表(加锁复制，后台线程会增删)
		read.lock();
		// Copies the list, not the entries: callers get the same MSDSearchDevInfo objects that
		// addRows and addRows2 keep updating.
		List<MSDSearchDevInfo> list = new ArrayList<MSDSearchDevInfo>(onlineDevice);
		read.unlock();
		return list;
	}

	/** 快速搜索 */
	public void quickSearch()
	{
		// Each call creates its own Timer thread; the task cancels it after its 31st run
		// (searchTime 0 through 30) or once the service stops, about 3 s at 100 ms spacing.
		Timer tim = new Timer();

		TimerTask taskSend = new TimerTask() {
			int searchTime = 0; // 0.1s*30=3s

			@Override
			public void run()
			{
				if (isStartSearchService == true)
				{
					sendSearch();// 查询

					searchTime++;
					if (searchTime > 30)
					{
						tim.cancel();
					}

				} else
				{
					tim.cancel();
				}
			}
		};

		tim.schedule(taskSend, 0, 100);
	}

	public void recvfromUDPData(String fromIP, int port, byte[] buff, int len)
	{
		// 接受UDP消息广播
		HXNetProtocol.hxNetGetFrame(buff, len, cmd, isOK);

		// Only frames the protocol layer marks valid and whose flag is empty count as device
		// replies; anything else is ignored.
		if ((true == isOK.b) && (0 == cmd.flag.length))// CMD请求
		{
			// 查找到设备
			// flag\0devname\0dvar\0
			// UUID\0json\0
			// 分开数据

			int strNUM = 0;
			// The parameter holds zero-terminated strings, so the count of zero bytes is the field
			// count; counts other than 2 and 3 are ignored.
			for (int i = 0; i < cmd.parameter_len; i++)
			{
				if (0 == cmd.parameter[i])
				{
					strNUM++;
				}
			}

			switch (strNUM)
			{
			// 标准信息
			case 2:// UUID与json
			{
				// Each field starts one byte past the end of the previous one; a UUID "ab12" puts
				// the JSON at offset 5.
				String devUUID = HXStringUnit.getStringByByteArray(cmd.parameter, 0, cmd.parameter_len);
				String json = HXStringUnit.getStringByByteArray(cmd.parameter, devUUID.getBytes().length + 1, cmd.parameter_len);

				addRows2(devUUID, json, fromIP, port);
			}
				break;

			// 雷凌设备标记
			case 3: // 兼容雷凌设备
			{

				String flag = HXStringUnit.getStringByByteArray(cmd.parameter, 0, cmd.parameter_len);
				String devname = HXStringUnit.getStringByByteArray(cmd.parameter, flag.getBytes().length + 1, cmd.parameter_len);
				// With flag "F1" and devname "dev", the third field starts at 2 + 3 + 2 = 7.
				String dvar = HXStringUnit.getStringByByteArray(cmd.parameter, flag.getBytes().length + devname.getBytes().length + 2, cmd.parameter_len);

				addRows(flag, devname, dvar, fromIP, port);
			}
				break;

			}
		}
	}

	/**
	 * 增加设备,雷凌设备
	 * 
	 * @param flag
	 * @param devname
	 * @param dvar
	 * @param ip
	 * @param port
	 */
	public void addRows(String flag, String devname, String dvar, String ip, int port)
	{
		// Clears the shared sdinfo field; the device stored below is a new local object.
		sdinfo.empty();

		Boolean isUpdate = false;

		// 如果存在，就
		read.lock();
		// Matching entries are changed in place under the read lock, and Update listeners run
		// while that lock is still held.
		for (MSDSearchDevInfo p : onlineDevice)
		{
			if ((p.fromIP.equals(ip) == true) && (p.port == port))
			{

				if (!p.devname.equals(devname))
				{
					p.devname = devname;
					isUpdate = true;
				}

				// flag 扣到字符串
				if (!p.flag.equals(flag))
				{
					p.flag = flag;
					isUpdate = true;
				}

				// dvar扣到字符串
				if (!p.dvar.equals(dvar))
				{
					p.dvar = dvar;
					isUpdate = true;
				}
				// Refreshed on every reply, even with no change, which keeps the entry from timing
				// out.
				p.lastSearchTime = System.currentTimeMillis();

				// 如果存在有更新，就刷新
				if (isUpdate)
				{
					notify_update(p);
				}

				read.unlock();
				return;// 存在了，直接退出
			}
		}
		read.unlock();

		// 即使更新，还是有新设备插入

		write.lock();

		// 加入此设备
		MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();

		// Entries from this three-string form get an empty devUUID and leave json unset.
		sdinfo.devUUID = "";
		sdinfo.flag = flag;
		sdinfo.devname = devname;
		sdinfo.dvar = dvar;

		sdinfo.fromIP = ip;
		sdinfo.port = port;

		sdinfo.lastSearchTime = System.currentTimeMillis();
		onlineDevice.add(sdinfo);

		write.unlock();
		// Online listeners run after the write lock is released.
		notify_online(sdinfo);

		return;

	}

	/**
	 * 增加设备
	 * 
	 * @param devUUID
	 * @param json
	 * @param fromIP
	 * @param port
	 */
	public void addRows2(String devUUID, String json, String fromIP, int port)
	{
		sdinfo.empty();

		JSONObject jsonObj = null;

		String flag = "";
		String devname = "";
		String dvar = "";

		try
		{
			// If parsing fails partway, fields read before the failure keep their values and the
			// rest stay ""; JSON with "f" and "n" but no "v" yields an empty dvar.
			jsonObj = new JSONObject(json);
			flag = jsonObj.getString("f");// 获取
			devname = jsonObj.getString("n");// 获取
			dvar = jsonObj.getString("v");// 获取

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		Boolean isUpdate = false;

		// 如果存在，就
		read.lock();
		for (MSDSearchDevInfo p : onlineDevice)
		{
			if ((p.fromIP.equals(fromIP) == true) && (p.port == port))
			{
				// The whole JSON text is compared, so any difference, even in keys other than f, n
				// and v, overwrites all three fields and raises Update.
				if (!json.equals(p.json)) // 旧格式设备的json为null
				{
					p.devname = devname;
					p.flag = flag;
					p.dvar = dvar;
					p.json = json;
					isUpdate = true;
				}
				p.lastSearchTime = System.currentTimeMillis();

				// 如果存在有更新，就刷新
				if (isUpdate)
				{
					notify_update(p);
				}

				read.unlock();
				return;// 存在了，直接退出
			}
		}
		read.unlock();

		// 即使更新，还是有新设备插入

		write.lock();

		// 加入此设备

		MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();

		sdinfo.devUUID = devUUID;
		sdinfo.flag = flag;
		sdinfo.devname = devname;
		sdinfo.dvar = dvar;

		sdinfo.fromIP = fromIP;
		sdinfo.port = port;
		sdinfo.json = json;

		sdinfo.lastSearchTime = System.currentTimeMillis();
		onlineDevice.add(sdinfo);

		write.unlock();
		notify_online(sdinfo);

		return;

	}

	// 增加监听
	public void addListener(MSDSearchDevListener listener)
	{
		eventListener.add(listener);
	}

	// 移除监听
	public void removeListener(MSDSearchDevListener listener)
	{
		eventListener.remove(listener);
	}

	private void notify_online(MSDSearchDevInfo info)
	{
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
		{
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Online(info.fromIP, info.port, info);
		}
	}

	private void notify_update(MSDSearchDevInfo info)
	{
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
		{
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Update(info.fromIP, info.port, info);
		}
	}

	private void notify_offline(MSDSearchDevInfo info)
	{
		for (Iterator iterator = eventListener.iterator(); iterator.hasNext();)
		{
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Offline(info.fromIP, info.port, info);
		}
	}

}

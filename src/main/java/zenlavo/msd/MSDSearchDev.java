/*
 * Finds devices on the local network over UDP multicast and keeps a list of those that reply.
 * Starting opens a MulticastSocket joined to a fixed group and starts two threads. One receives
 * replies and passes them through recvfromUDPData into msdDevAddRows. The other sends search
 * bursts every ten seconds and drops devices that have gone silent. A timer also searches quickly
 * for about three seconds after start. A read/write lock guards the list, and listeners get
 * online, update, offline and error events.
 */
package zenlavo.msd;

import zenlavo.assist.HXStringUnit;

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

/**
 * 通过UDP组播进行局域网中的设备发现
 */
public class MSDSearchDev {
	/**
	 * Every loop and the quickSearch timer stop on their next check once stopService clears this;
	 * startService does nothing while it is set.
	 */
	volatile Boolean isStartSearchService = false;
	/* 状态 */
	Boolean is_find = false;
	/* 事件消息 */
	private CopyOnWriteArrayList eventListener = new CopyOnWriteArrayList();
	/* 临时数据 */
	MSDSearchDevInfo sdinfo = null;
	
	/* 在线设备 */
	List<MSDSearchDevInfo> onlineDevice;
	
	/*广播地址 */
	private static final String BC_IP = "228.0.0.8";		//广播IP
	private static final int BC_PORT = 2288;				//广播端口
	/**
	 * Zero, as the constructor and startService() pass, lets the system choose a free port.
	 */
	private int listenPort = 0;
	private static final int PACK_SIZE = 4096;				//每包数据最大值
	
	MulticastSocket sock;
	InetAddress bcAddr; 
	
	/* 读写锁 */
	ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * getDevList and the lookup in msdDevAddRows take the read lock; adding, aging removals and
	 * clearSearchDev take the write lock.
	 */
	Lock read = lock.readLock();
	Lock write = lock.writeLock();
	
	public long lastSendTime;	//上一次发送的时间

	// ----------------------------------------------------------------------------
	// 构造函数
	// ----------------------------------------------------------------------------
	public MSDSearchDev() throws SocketException {
		// 内部变量初始化
		sdinfo = new MSDSearchDevInfo();
		onlineDevice = new ArrayList<MSDSearchDevInfo>();
		
		isStartSearchService = false;
		
		// The object is already searching once constructed; calling startService again does
		// nothing until stopService runs.
		this.startService(0);
	}
	
	public void startService() {
		this.startService(0);
	}
	
	/** 开启服务，listenPort为组播监听端口 */
	public void startService(int listenPort) {
		// A second call does nothing until stopService, or a failed start, clears the flag. After
		// that, a call opens a new socket and starts new threads.
		if(true == isStartSearchService) return;
		
		this.listenPort = listenPort;
		isStartSearchService = true;
		
		// 服务开启完成
		try {
			init();
		} catch (IOException e) {
			e.printStackTrace();
			stopService(); // 未能开启：清除标志并关闭套接字，以便再次开启
			return;
		}
		
		/* 线程 */
		Runnable th = new Runnable() { // 自定义的一个 Runnable
			public void run() {
				while (isStartSearchService) {
					/* 十秒发送一次 */
					if(isStartSearchService && System.currentTimeMillis() - lastSendTime > 10000) {
						for(int i = 0; i < 5; ++i) {
							sendSearch();
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						lastSendTime = System.currentTimeMillis();
					}
					
					/* 超过21秒无响应表示下线 */
					write.lock();
					Iterator<MSDSearchDevInfo> it = onlineDevice.iterator();
					while(it.hasNext()){
					    MSDSearchDevInfo st = it.next();
					    // For example, a device with lastSearchTime 5000 is removed on the first
					    // pass after 26000, roughly two missed search rounds.
					    if(System.currentTimeMillis() - st.lastSearchTime > 21000) {
					    	notify_offline(st);
					    	it.remove();
					    }
					}
					write.unlock();
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		new Thread(th).start();
		quickSearch();
	}
	
	/** 停止服务 MSDSearchDev模块必须停止服务才能退出 */
	public void stopService() {
		isStartSearchService = false;
		if(null != sock) {
			// Closing makes a blocked receive throw so the receive thread can see the cleared
			// flag; the null makes sendSearch skip sending.
			sock.close();
			sock = null;
		}
	}
	
	/** 清空列表 */
	public void clearSearchDev() {
		write.lock();
		// No Offline events are sent; a cleared device comes back with an Online event on its next
		// valid reply.
		onlineDevice.clear();
		write.unlock();
	}
	
	/**
	 * 加入组播组并开启接收线程
	 */
	public void init() throws IOException{
		sock = new MulticastSocket(listenPort);
		bcAddr = InetAddress.getByName(BC_IP);
		sock.joinGroup(bcAddr);
		sock.setLoopbackMode(false);
		
		/* 线程 */
		Runnable th_mult = new Runnable() { // 自定义的一个 Runnable
			public void run() {
				while (isStartSearchService) {
					try {
						// 接收组播信息
						DatagramPacket inpack = new DatagramPacket(new byte[PACK_SIZE], PACK_SIZE);
						// After a receive error sock is null and this thread only sleeps until the
						// flag clears, so recovery needs stopService then startService.
						if(null != sock) {
							sock.receive(inpack);
							
							int len = inpack.getLength();
							/* 接收的是回信UDP */
							if (len > 0) {
								// The valid length is passed because the cloned array is the full
								// 4096-byte buffer.
								recvfromUDPData(inpack.getAddress().getHostAddress(), 
										inpack.getPort(), inpack.getData().clone(), inpack.getLength());
							}
						} 
					} catch (IOException e) {
						// 接收异常时退出组播并关闭UDP服务
						e.printStackTrace();
						if(sock != null) {
							try {
								sock.leaveGroup(bcAddr);
							}catch(Exception e1) {
								e1.printStackTrace();
							}
							
							sock.close();
							sock = null;
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		new Thread(th_mult).start();
	}
	
	/** 发送设备搜索报文 */
	public void sendSearch(){
		 if (sock != null) {
			 byte[] s = {70, 77, 83, 68};
			 // Search packets go to the group address on BC_PORT, not to the socket's own
			 // listening port.
			 DatagramPacket outpack = new DatagramPacket(new byte[0], 0, bcAddr, BC_PORT);

			 outpack.setData(s);
			 try {
				 if(null != sock && true == isStartSearchService)
					 sock.send(outpack);
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }
	}
	
	/**
	 * 返回在线列表
	 * @return
	 */
	public List<MSDSearchDevInfo> getDevList() {
		// Returns a copy taken under the lock: the threads add to and remove from the live list.
		read.lock();
		// The copy holds the same MSDSearchDevInfo objects that msdDevAddRows later changes in
		// place.
		List<MSDSearchDevInfo> list = new ArrayList<MSDSearchDevInfo>(onlineDevice);
		read.unlock();
		return list;
	}
	
	/**
	 * 快速搜索，每100毫秒发送一次，共约3秒
	 */
	public void quickSearch() {
		Timer tim = new Timer();
        TimerTask taskSend = new TimerTask() {
        	int searchTime = 0;
        	
        	public void run() {
        		if(isStartSearchService) {
        			sendSearch();
    				++searchTime;
    				// The task sends before counting, so it cancels when the count reaches 31:
    				// thirty-one packets, at 0, 100, ... 3000 ms.
    				if(searchTime > 30) {
    					tim.cancel();
    				}
    			}else {
    				tim.cancel();
    			}
        	}
        };
        tim.schedule(taskSend, 0, 100);		
	}
	
	/**
	 * 处理收到的UDP数据，过滤无效数据
	 * @param fromIP
	 * @param port
	 * @param buff
	 * @param len
	 */
	public void recvfromUDPData(String fromIP, int port, byte[] buff, int len) {
		/*MSD 广播包 <1> 过滤非法数据 */
		if(82 == buff[0] && 77 == buff[1] && 83 == buff[2] && 68 == buff[3] ) { //( "RMSD" 广播包 )
			/* 包格式判断 */
			if(false == (0 == buff[len - 1])) {
				 notify_errmsg(fromIP, port, "search data format error", buff, len);
				 return;
			}
			
			/* 去除报文头并转化为字符串 */
			String searchDevMsg = HXStringUnit.getStringByByteArray(buff, 4, len);
			// Limit 2 splits only at the first comma, so the JSON keeps its own commas; a body of
			// id7,{"f":"a","n":"b","v":"c"} gives id7 and the whole object.
			String smsg[] = searchDevMsg.split(",", 2);
			if(smsg.length < 2) {
				 notify_errmsg(fromIP, port, "search data format error", buff, len);
				 return;
			}
		
			/* 主处理逻辑 */
			msdDevAddRows(smsg[0], smsg[1], fromIP, port);
		}else {
			notify_errmsg(fromIP, port, "search data format error", buff, len);
			return;
	 	}
    }
	
	
	/**
	 * 添加/更新一个在线设备
	 * @param devUUID
	 * @param json
	 * @param ip
	 * @param port
	 */
	public void msdDevAddRows(String devUUID, String json, String ip, int port) {
		JSONObject jsonObj;
		String flag = "", devname = "", dvar = "";

		sdinfo.empty();
		
		try {
			jsonObj = new JSONObject(json);
			// A missing f, n or v key, or a body that is not a JSON object, throws JSONException;
			// that only prints a stack trace, with no errmsg event.
			flag = jsonObj.getString("f");
			devname = jsonObj.getString("n");
			dvar = jsonObj.getString("v");
			
			/* 查找是否存在此设备 */
			Boolean isUpdate = false;
			read.lock();
			MSDSearchDevInfo p;
			Iterator<MSDSearchDevInfo> iterator = onlineDevice.iterator();
			while(iterator.hasNext()) {//迭代更新
		        p = iterator.next();//引用分配
		        // Devices are matched by sender IP and port, not UUID, so a new UUID from the same
		        // address updates the existing entry.
		        if(p.fromIP.equals(ip) && p.port == port) {
		        	/* 已存在逻辑更新 */
		        	if(false == p.devUUID.equals(devUUID)) {
		        		p.devUUID = devUUID;
		        		isUpdate = true;
		        	}
		        	
		        	/* JSON字符串不一样表示参数改变 */
		        	if(false == p.json.equals(json)) {
		        		p.devname = devname;
		        		p.flag = flag;
		        		p.dvar = dvar;
		        		p.json = json;
		        		isUpdate = true;
		        	}
		        	
		        	// Refreshed on every reply, changed or not, which keeps the device clear of
		        	// the 21-second removal; Update listeners run with the read lock held.
		        	p.lastSearchTime = System.currentTimeMillis();
		        	
		        	//通知
		        	if(isUpdate)
		        		notify_update(p);
		        	
		        	//退出程序
		        	read.unlock();
		        	return;
		        }
		    }
		    read.unlock();
		    
			MSDSearchDevInfo sdinfo = new MSDSearchDevInfo();
		    sdinfo.devUUID = devUUID;
			sdinfo.flag = flag;
			sdinfo.devname = devname;
			sdinfo.dvar = dvar;
			sdinfo.fromIP = ip;
			sdinfo.port = port;
			sdinfo.json = json;
			sdinfo.lastSearchTime = System.currentTimeMillis();
			
			write.lock();
			onlineDevice.add(sdinfo);
			write.unlock();
			
			//通知
			notify_online(sdinfo);
		}catch(JSONException e) {
			e.printStackTrace();
			return;
		}
	}
	
	//--------------------事件通知接口封装------------------------
	public void addListener(MSDSearchDevListener listener) {
		// The list is copy-on-write, so adding or removing listeners during a notification is
		// allowed; a running loop keeps its snapshot.
		eventListener.add(listener);
	}

	public void removeListener(MSDSearchDevListener listener) {
		eventListener.remove(listener);
	}
	
	/* 上线 */
	private void notify_online(MSDSearchDevInfo info) {
		// Online, Update and errmsg run on the receive thread and Offline on the aging thread, not
		// on the thread that started the service.
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()) {		//迭代更新
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Online(info.fromIP, info.port, info);
		}
	}
	
	/* 有更新 */
	private void notify_update(MSDSearchDevInfo info) {
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()) {		//迭代更新
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Update(info.fromIP, info.port, info);
		}
	}
	
	/* 下线 */
	private void notify_offline(MSDSearchDevInfo info) {
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()) {		//迭代更新
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.Offline(info.fromIP, info.port, info);
		}
	}
	
	private void notify_errmsg(String fromIP, int port, String msg, byte[] data, int datalen) {
		Iterator iterator = eventListener.iterator();
		while(iterator.hasNext()) {		//迭代更新
			MSDSearchDevListener sl = (MSDSearchDevListener) iterator.next();
			sl.errmsg(fromIP, port, msg, data, datalen);
		}
	}
}

/*
 * Keeps one TCP session to a server for a user client and turns its traffic into listener events.
 * A receive thread calls proc_thread over and over. Once connect_start has set a host, it opens
 * the socket, answers the server's login prompt and, after the login reply, reassembles framed
 * packets in g_cache and dispatches them by command byte. Requests built by iotKeep, iotSubscr,
 * iotUnsubscr, iotIsOnline and iotSend are framed with HXMiniData and queued, and a second thread
 * drains the queue to the shared output stream. A timer queues a keep packet every 30 seconds, and
 * getIotDispath separately asks a dispatch server for the address to connect to.
 */
package zenlavo.yun;

import zenlavo.assist.HXStringUnit;
import zenlavo.base.HXMiniData;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhMiniData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;


public class McuYun
{
    String m_sHost;
    int m_nPort;
    long lastConnectTime;
    Socket yunSock;

    /**
     * Holds received bytes after login until whole frames are parsed out; g_len counts the valid
     * bytes at its start.
     */
    byte[] g_cache = new byte[1024 * 100];
    /**
     * Filled by HXMiniData.miniDataGet: the flag says whether a frame was completed, and g_ocCmd
     * receives that frame.
     */
    TzhBoolean g_isGetCmdOk = new TzhBoolean();
    TzhMiniData g_ocCmd = new TzhMiniData();
    int g_len;
    boolean isTransConnected;
    boolean isAlreadDisconnect;
    boolean isLoginDTRS;
    DataInputStream tcpInput;
    DataOutputStream tcpOut;
    /**
     * Read by the receive and sender threads and cleared by stopService from another thread, so it
     * is volatile.
     */
    volatile boolean isRuningProcThead;
    /**
     * Time the last keep packet was queued; eventKeep_notify subtracts it to report round-trip
     * time.
     */
    long tmeRttRebackTime;
    Timer tim;
    String _dpid;


    /**
     * Single buffer for each raw socket read; ret holds the byte count of the last read.
     */
    byte[] rda = new byte[1024 * 10];
    int ret;
    /**
     * Pending outgoing frames. Producers add under the write lock and the sender drains under the
     * read lock, so adding and draining never overlap on this LinkedList.
     */
    Queue<byte[]> queue = new LinkedList<>();
    ReadWriteLock lock = new ReentrantReadWriteLock();
    Lock read = lock.readLock();
    Lock write = lock.writeLock();

    /**
     * Starts the worker threads at once, but nothing connects until connect_start supplies a host.
     */
    public McuYun(String DPID)
    {
        _dpid = DPID;
        isRuningProcThead = false;

        startService();
    }


    public void startService()
    {
        // Prevents a second call from starting duplicate threads and timers while the first set is
        // still running.
        if(true == isRuningProcThead)
        {
            return;
        }

        isRuningProcThead = true;

        //收数据线程
        Runnable th = new Runnable() {
            @Override
            public void run() {

                // Runs until stopService clears the flag; I/O and interrupt exceptions are printed
                // and the loop carries on with the next pass.
                while(isRuningProcThead)
                {
                    try
                    {
                        proc_thread();
                        Thread.sleep(10);
                    }
                    catch (IOException e)
                     {
                            e.printStackTrace();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    System.gc();
                }
            }
        };

        new Thread(th).start();

        //发送线程
        new Thread(dbsendth).start();

        //保持线程
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                iotKeep();

                System.gc();
            }
        };

        tim = new Timer();
        // The first run is immediate and later runs follow every 30 seconds; iotKeep returns false
        // until login, so early runs queue nothing.
        tim.schedule(task,0,30000);
    }

    public void stopService()
    {
        // Both loops see the cleared flag and end after their current pass, and cancelling the
        // timer stops further keep packets.
        isRuningProcThead = false;
        tim.cancel();

        //关闭套接字，阻塞在read的收数据线程随之结束
        Socket sock = yunSock;
        if(sock != null)
        {
            try
            {
                sock.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    //事件定义: 连接、断开、通讯数据、错误消息定义

    private CopyOnWriteArrayList eventListener = new CopyOnWriteArrayList();
    /**
     * Listeners sit in a CopyOnWriteArrayList, so adding or removing one during a notify loop
     * doesn't disturb it; that loop keeps the snapshot it started with. Adding the same listener
     * twice makes it notified twice.
     */
    public void addListener(McuYunListener listener)
    {
        eventListener.add(listener);
    }

    public void removeListener(McuYunListener listener)
    {
        eventListener.remove(listener);
    }

    //获得分配服务器回调 事件
    private void getIotDispath_notify(String ipv4, int port)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.dispatchServer(ipv4, port); //触发事件函数
        }
    }


    //获得分配服务器失败回调 事件
    private void getIotDispathError_notify(int errID, String msg)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.dispatchError(errID, msg); //触发事件函数
        }
    }


    //开始连接成功回调 事件
    private void connConnected_notify(boolean b)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.connect_cb(b); //触发事件函数
        }

        // Arms the one-shot disconnect event after every attempt, failed ones included: a failed
        // connect leaves yunSock null, so the next check fires disconnect() exactly once.
        isAlreadDisconnect = true;
        isLoginDTRS = false;
    }

    //开始断开服务器回调 事件
    private void connDisconnect_notify()
    {
        // Fires disconnect() only once per armed attempt, however many passes find the socket
        // missing; nulling yunSock makes the next pass reconnect.
        if(isAlreadDisconnect)
        {
            isAlreadDisconnect = false;
            Iterator iterator = eventListener.iterator();
            while (iterator.hasNext())
            {
                McuYunListener sl = (McuYunListener) iterator.next();
                sl.disconnect(); //触发事件函数
            }

            yunSock = null;
        }
    }

    //登录成功后，可以开发通讯
    private void connDTRS_notify()
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.connectedDTRS(); //触发事件函数
        }

        // Switches proc_thread from raw login handling to frame parsing in g_cache.
        isLoginDTRS = true;
    }

    //收到数据回调 事件
    private void recvData_notify(String devUUID, byte[] buf)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventRecvData(devUUID, buf); //触发事件函数
        }
    }

    //本地对服务器保持回调 事件
    private void eventKeep_notify()
    {
        // Example: a keep queued at 1000 ms and answered at 1045 ms gives an rtt of 45. If a later
        // keep was queued before the reply, the rtt is measured from that later one.
        long rtt = System.currentTimeMillis() - tmeRttRebackTime;
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventKeep(rtt); //触发事件函数
        }
    }

    //订阅服务器应答 事件
    private void eventSubscrDev_notify(String devUUID)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventSubscrDev(devUUID); //触发事件函数
        }
    }


    //取消订阅服务器应答 事件
    private void eventUnsubscrDev_notify(String devUUID)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventUnsubscrDev(devUUID); //触发事件函数
        }
    }

    //询问设备是否在线服务器应答 事件
    private void eventIsOnline_notify(String devUUID, boolean online)
    {
        Iterator iterator = eventListener.iterator();
        while(iterator.hasNext())
        {
            McuYunListener sl = (McuYunListener) iterator.next();
            sl.eventIsOnline(devUUID, online); //触发事件函数
        }
    }

    //调取服务器返回接入服务器分配信息
    public void getIotDispath()
    {
        // With no dynamic password the call does nothing; otherwise the result comes back only
        // through dispatchServer or dispatchError on a new thread.
        if(_dpid.equals(""))
        {
            return; //无动态口令
        }

        //网络连接函数
        Runnable th = new Runnable() {
            @Override
            public void run() {

                Socket soc = null;
                byte[] cache = new byte[50];
                byte[] tmpbuf = new byte[10];

                int len = 0;

                try
                {
                    soc = new Socket(McuYunParameter.IOT_URL_IPV4,McuYunParameter.IOT_PORT_IPV4);
                    DataInputStream input = new DataInputStream(soc.getInputStream());
                    DataOutputStream output = new DataOutputStream(soc.getOutputStream());

                    // Reads in chunks of up to 10 bytes until at least six have arrived, or stops
                    // early at end of stream.
                    while(len < 6)      //ip=4 + port=2
                    {
                        int ret = input.read(tmpbuf);

                        if(ret > 0)
                        {
                            System.arraycopy(tmpbuf, 0, cache, len, ret);
                            len += ret;
                        }

                        if(ret == -1)
                        {
                            break;
                        }
                    }

                    if(len >= 6)
                    {

                        // The first four bytes are the IPv4 address in order, and the next two are
                        // the port in little-endian. For example, 0x54 then 0x23 gives 84 | 8960 =
                        // 9044. Any bytes after the sixth are ignored.
                        String ip = String.format("%d.%d.%d.%d", cache[0] & 0xFF, cache[1] & 0xFF, cache[2] & 0xFF, cache[3] & 0xFF);
                        int port = (cache[4] & 0xFF) | ((cache[5] & 0xFF) << 8);

                        getIotDispath_notify(ip,port);
                    }
                    else
                    {
                        // Error IDs: 1 for a reply shorter than six bytes, 2 for any exception
                        // while connecting or reading, and 3 for a failure while closing in
                        // finally.
                        getIotDispathError_notify(1,"data format error.");
                    }

                    input.close();
                    output.close();
                    soc.close();
                }
                catch(Exception e)
                {
                    System.out.println("客户端异常:" + e.getMessage());

                    getIotDispathError_notify(2,e.getMessage());
                }
                finally
                {
                    // Closes the socket on every path; closing a Socket that is already closed has
                    // no effect.
                    if(soc != null) {
                        try
                        {
                            soc.close();
                        }
                        catch (IOException e) {

                            soc = null;

                            System.out.println("客户端 finally 异常:" + e.getMessage());

                            getIotDispathError_notify(3,e.getMessage());
                        }
                    }
                }

            }
        };

        new Thread(th).start();
    }



    //连接服务器
    public boolean connect_start(String host, int port)
    {
        // Only records the target; the receive thread makes the actual connection on its next pass
        // that finds yunSock null. It always returns true.
        isTransConnected = false;
        lastConnectTime = System.currentTimeMillis();

        m_sHost = host;
        m_nPort = port;

        return true;
    }



    //连接服务器,将以当前的处理主机IP和PORT为参数，重连后服务器
    public void disconnect_will_reconnect() {

        // Closes the current socket and opens a new one to the stored host and port on a separate
        // thread, so the caller never blocks.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    isTransConnected = false;
                    yunSock.close();
                    yunSock = new Socket(m_sHost, m_nPort);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }



    //断开
    public void disconnect_not_reconnect()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    isTransConnected = false;
                    // Emptying the host makes proc_thread idle instead of reconnecting once the
                    // socket is gone.
                    m_sHost = "";
                    yunSock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }


    //是否已登录服务器
    public boolean isTcpConnected()
    {
        return isTransConnected;
    }



    //连接服务器线程
    private void proc_thread() throws IOException, InterruptedException {

        //连接服务器
        if (null == yunSock) {

            // A null or empty host means connect_start hasn't been called or
            // disconnect_not_reconnect cleared it; the pass then only sleeps a second.
            if(m_sHost == null) {
                Thread.sleep(1000);
                return;
            }

            if(m_sHost.equals("")) {
                Thread.sleep(1000);
                return;
            }

            try {

                isTransConnected = false;

                yunSock = new Socket(m_sHost, m_nPort);

                if(yunSock != null)
                {
                    //连接成功后回调,以便外部获得连接成功标识
                    connConnected_notify(true);

                    yunSock.setReuseAddress(true);
                    tcpOut = new DataOutputStream(yunSock.getOutputStream());
                    tcpInput = new DataInputStream(yunSock.getInputStream());

                }
            } catch (IOException e)
            {
                // Reports connect_cb(false) and waits 2 seconds before the next pass retries.
                e.printStackTrace();

                //连接
                connConnected_notify(false);

                //休眠一段时间重连服务器
                Thread.sleep(2000);
            }
        }

        // Also catches a connect that just failed: the disconnect event fires once and this pass
        // ends.
        if (null == yunSock || false == yunSock.isConnected()) {

            //断连事件发生
            connDisconnect_notify();

            //休眠一段时间重连服务器
            Thread.sleep(100);

            return;
        }



        try {
            // Blocks until data arrives, the peer closes, or another thread closes the socket.
            ret = tcpInput.read(rda);
        } catch (IOException e) {
            ret = -1; // 套接字已关闭或连接被重置，同样按断开处理
        }

        //服务器断开连接
        if (-1 == ret)
        {
            // End of stream or a read error: drop both login flags, close the streams and null the
            // socket so the next pass reconnects from scratch.
            isTransConnected = false;

            //断连事件回调
            connDisconnect_notify();

            isLoginDTRS = false;
            tcpOut.close();
            tcpInput.close();

            yunSock = null;

            return;
        }

        if(isLoginDTRS)
        {

            if (ret > 0) {

                // If the append would leave no spare byte, the buffered bytes are dropped and
                // filling restarts at 0. For example, with a length of 102400, g_len 102000 and
                // ret 500, 102500 exceeds 102399, so the buffer resets.
                if (g_len + ret > g_cache.length - 1) {
                    g_len = 0;
                }

                System.arraycopy(rda, 0, g_cache, g_len, ret);
                g_len += ret;
            }
        }
        else  //登录处理
        {
            if (ret > 0)
            {

                // Before login the first byte of the raw read is taken as the command; these bytes
                // aren't framed.
                int cmd = rda[0];

                switch (cmd) {

                    case EzhUserProtocol.ezhUserProl_Data:
                    {
                        // Answers the server's prompt with the ASCII text iot-user plus a NUL
                        // byte, written straight to the socket and not through the send queue.
                        DataOutputStream out = new DataOutputStream(yunSock.getOutputStream());
                        byte[] bf = ("iot-user\0").getBytes();
                        out.write(bf);
                    }
                    break;

                    case EzhUserProtocol.ezhUserProl_Data_Ret:
                    {

                        // Must be set before iotKeep below, which queues nothing while this flag
                        // is false.
                        isTransConnected = true;

                        //登录成功后回调,以便外部获得连接成功标识
                        connDTRS_notify();

                        iotKeep();

                        g_len = 0;
                        // Any bytes after the command byte are the start of the framed stream and
                        // are carried into g_cache.
                        if (ret > 1 && ret < g_cache.length - 2) {
                            int tlen = ret - 1;
                            System.arraycopy(rda, 1, g_cache, 0, tlen);
                            g_len += tlen;
                        }
                    }
                    break;

                }
            }
        }

        if(isLoginDTRS)
        {
            //收数据处理
            while (true)
            {
                // The returned count is the number of leading bytes removed from g_cache below;
                // the loop ends once it is zero or negative.
                int tmp = HXMiniData.miniDataGet(g_cache, g_len, g_ocCmd, g_isGetCmdOk);

                if (g_isGetCmdOk.b) {

                    System.out.printf("miniData recv len=%d\n", g_ocCmd.parameter_len);

                    byte cmd = g_ocCmd.parameter[0];

                    switch (cmd) {

                        case EzhUserProtocol.ezhUserProl_Data_Ret: {

                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);

                            // The payload is a command byte, the UUID, a NUL byte and then data,
                            // so data starts after UUID length plus 2. For example, a 3-byte UUID
                            // gives begpos 5, and a parameter_len of 12 leaves 7 data bytes; a
                            // shorter frame clamps to an empty array.
                            int begpos = uuid.getBytes().length + 2;
                            int len = g_ocCmd.parameter_len - begpos;
                            len = len < 0 ? 0 : len;

                            byte[] bufdata = new byte[len];

                            if (len > 0) {
                                System.arraycopy(g_ocCmd.parameter, begpos, bufdata, 0, len);
                            }

                            recvData_notify(uuid, bufdata);

                        }
                        break;

                        case EzhUserProtocol.ezhUserProl_Keep_Ret: {

                            eventKeep_notify();

                        }
                        break;

                        case EzhUserProtocol.ezhUserProl_SubscrDev_Ret: {

                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);

                            eventSubscrDev_notify(uuid);
                        }
                        break;

                        case EzhUserProtocol.ezhUserProl_UnsubscrDev_Ret: {

                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);

                            eventUnsubscrDev_notify(uuid);
                        }
                        break;

                        case EzhUserProtocol.ezhUserProl_IsOnline_Ret: {

                            String uuid = HXStringUnit.getStringByByteArray(g_ocCmd.parameter, 1, g_ocCmd.parameter_len - 1);

                            // The byte right after the UUID terminator is the online flag, with
                            // any non-zero value meaning online; the event is skipped if the frame
                            // ends before it.
                            int onlinePos = uuid.getBytes().length + 2;

                            if (onlinePos < g_ocCmd.parameter_len && onlinePos < g_ocCmd.parameter.length) {

                                byte online = g_ocCmd.parameter[onlinePos];

                                boolean isOnline = online != 0;

                                eventIsOnline_notify(uuid, isOnline);
                            }
                        }
                        break;

                        default:
                            break;
                    }

                }

                if (tmp <= 0) {
                    break;
                }

                g_len -= tmp;
                // Shifts the unparsed tail to the front. For example, with g_len 30 and tmp 12,
                // the 18 remaining bytes move to index 0.
                System.arraycopy(g_cache, tmp, g_cache, 0, g_len);

            }
        }
    }



    Runnable dbsendth = new Runnable()
    {
        // Every 10 ms, writes all queued frames to tcpOut in order. A frame whose write fails is
        // printed and not retried, because poll has already removed it. Any other throwable ends
        // this thread.
        public void run() {

            try {
                System.out.println("McuYun Start to send");

               synchronized(queue) {

                    while (isRuningProcThead) {

                        read.lock();
                        byte[] dp = null;

                        while ((dp = queue.poll()) != null) {
                            try {
                                tcpOut.write(dp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        read.unlock();

                        Thread.sleep(10);

                    } //while
                }
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }

    };


    //发送数据包，保持登录
    public boolean iotKeep()
    {
        // Queues a frame whose payload is the single Keep byte and stamps its time for the rtt; it
        // returns false and queues nothing until login.
        if(isTransConnected)
        {
            tmeRttRebackTime = System.currentTimeMillis();

            int pos = 0;
            byte[] dstbuf = new byte[1];
            byte[] cmd = {EzhUserProtocol.ezhUserProl_Keep};

            System.arraycopy(cmd, 0, dstbuf, pos, 1);
            pos+=1;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }

        return false;
    }


    //发送数据包，订阅设备
    public boolean iotSubscr(String devUUID)
    {
        if(isTransConnected)
        {
            int pos = 0;
            // The payload is the command byte, the UUID bytes and a NUL. The buffer is sized from
            // the UUID's character count, so the UUID must encode to one byte per character.
            byte[] dstbuf = new byte[1 + devUUID.length() + 1];
            byte[] cmd = {EzhUserProtocol.ezhUserProl_SubscrDev};

            System.arraycopy(cmd, 0, dstbuf, pos, 1);
            pos+=1;

            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;

            byte[] terminator = {0};
            System.arraycopy(terminator,0,dstbuf,pos,1);
            pos+=1;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }

        return false;
    }


    //发送数据包，取消订阅设备
    public boolean iotUnsubscr(String devUUID)
    {
        if(isTransConnected)
        {
            int pos = 0;
            // Same layout as iotSubscr with the UnsubscrDev command; the reply arrives as
            // eventUnsubscrDev.
            byte[] dstbuf = new byte[1 + devUUID.length() + 1];
            byte[] cmd = {EzhUserProtocol.ezhUserProl_UnsubscrDev};

            System.arraycopy(cmd, 0, dstbuf, pos, 1);
            pos+=1;

            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;

            byte[] terminator = {0};
            System.arraycopy(terminator,0,dstbuf,pos,1);
            pos+=1;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }

        return false;
    }



    //发送数据包，询问设备是否在线
    public boolean iotIsOnline(String devUUID)
    {
        if(isTransConnected)
        {
            int pos = 0;
            // Same layout as iotSubscr with the IsOnline command; the answer comes back through
            // eventIsOnline.
            byte[] dstbuf = new byte[1 + devUUID.length() + 1];
            byte[] cmd = {EzhUserProtocol.ezhUserProl_IsOnline};

            System.arraycopy(cmd, 0, dstbuf, pos, 1);
            pos+=1;

            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;

            byte[] terminator = {0};
            System.arraycopy(terminator,0,dstbuf,pos,1);
            pos+=1;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }

        return false;
    }


    //发送数据包，向设备发送数据
    public boolean iotSend(String devUUID, byte[] buf)
    {
        if(isTransConnected)
        {
            int pos = 0;
            // The payload is the command byte, the UUID, a NUL and the data. For example, UUID
            // dev1 with 3 data bytes gives 1 + 4 + 1 + 3 = 9 bytes before framing.
            byte[] dstbuf = new byte[1 + devUUID.length() + 1 + buf.length];
            byte[] cmd = {EzhUserProtocol.ezhUserProl_Data};

            System.arraycopy(cmd, 0, dstbuf, pos, 1);
            pos+=1;

            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;

            byte[] terminator = {0};
            System.arraycopy(terminator,0,dstbuf,pos,1);
            pos+=1;

            System.arraycopy(buf,0,dstbuf, pos, buf.length);
            pos += buf.length;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }

        return false;
    }


    public boolean iotSend(String devUUID, byte[] buf, int buflen)
    {
        if(isTransConnected)
        {
            int pos = 0;
            // Sends only the first buflen bytes of buf; buflen must not exceed buf.length.
            byte[] dstbuf = new byte[1 + devUUID.length() + 1 + buflen];
            byte[] cmd = {EzhUserProtocol.ezhUserProl_Data};

            System.arraycopy(cmd, 0, dstbuf, pos, 1);
            pos+=1;

            byte[] uuidBytes = devUUID.getBytes();
            System.arraycopy(uuidBytes, 0, dstbuf, pos, uuidBytes.length);
            pos += uuidBytes.length;

            byte[] terminator = {0};
            System.arraycopy(terminator,0,dstbuf,pos,1);
            pos+=1;

            System.arraycopy(buf,0,dstbuf, pos, buflen);
            pos += buflen;

            byte[] sendData = HXMiniData.miniDataCreate(pos, dstbuf);

            write.lock();
            queue.add(sendData);
            write.unlock();

            return true;
        }

        return false;
    }

};

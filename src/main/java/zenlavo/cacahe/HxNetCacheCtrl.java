/*
 * Buffers raw bytes per channel and parses protocol frames out of them on a background thread.
 * recvCache appends data under the instance lock, keyed by ip and port for LAN sources or by
 * devUUID for YUN sources. A worker thread started by the constructor runs proc_thread about every
 * 10 ms. For each channel it asks HXNetProtocol.hxNetGetFrame for one frame, notifies listeners on
 * success and cuts the consumed bytes off the front; it then drops channels that have been idle
 * for over ten seconds.
 */
package zenlavo.cacahe;

import android.util.Log;

import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HxNetCacheCtrl
{
    /**
     * Reused for every parse: hxNetGetFrame gets this same instance, and listeners receive it too,
     * so a listener that keeps the reference may see its fields change.
     */
    TzhNetFrame_Cmd hxNetCmd = new TzhNetFrame_Cmd();
    TzhBoolean hxNetIsGetCmdOk = new TzhBoolean();

    // 接收线程写入、处理线程遍历，故用ConcurrentHashMap；追加、截取与释放在this上互斥
    ConcurrentHashMap<String, HxNetCacheData> lstDevData = new ConcurrentHashMap<String, HxNetCacheData>();

    volatile boolean isRuningProcThead;

    public HxNetCacheCtrl()
    {
        isRuningProcThead = false;
        startService();
    }

    // 事件源，为防止并发，使用CopyOnWriteArrayList(通知时增删监听不会出错)
    private CopyOnWriteArrayList eventListener = new CopyOnWriteArrayList();

    // 事件监听器登记接口
    public void addListener(HxNetCacheDelegate listener)
    {
        eventListener.add(listener);
    }

    public void removeListener(HxNetCacheDelegate listener)
    {
        eventListener.remove(listener);
    }

    // 事件触发器
    private void recvfrom_notify(TzhNetFrame_Cmd frame, HxNetCacheSrcType st, String devUUID, String fromIP, int port)
    {
        // Listeners run synchronously on the worker thread, so a slow listener delays parsing for
        // every channel.
        Iterator iterator = eventListener.iterator();
        while (iterator.hasNext())
        {
            HxNetCacheDelegate sl = (HxNetCacheDelegate) iterator.next();
            if (HxNetCacheSrcType.LAN == st)
            {
                sl.HxNetDataRecv(frame, fromIP, port);
            }
            else if (HxNetCacheSrcType.YUN == st)
            {
                sl.HxNetDataRecv(frame, devUUID);
            }
        }
    }

    // 启动接收数据线程
    public void startService()
    {
        // While the flag is set, repeated calls return here without starting another thread.
        if (true == isRuningProcThead)
        {
            return;
        }
        isRuningProcThead = true;

        Runnable th = new Runnable()
        {
            public void run()
            {
                while (isRuningProcThead)
                {
                    // Only IOException and InterruptedException are caught; any other exception
                    // from a pass ends the loop and the thread.
                    try
                    {
                        proc_thread();
                        Thread.sleep(10); /* 此行可以让出CPU时间给其它线程使用 */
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
    }

    // 停止接收数据线程
    public void stopService()
    {
        isRuningProcThead = false;
    }

    public void proc_thread() throws IOException
    {

        for (Map.Entry<String, HxNetCacheData> entry : lstDevData.entrySet())
        {
            HxNetCacheData hxc = entry.getValue();
            byte[] hxdata = hxc.data; // 只取一次，通知时不加锁
            if (null != hxdata && hxdata.length > 0)
            {
                // Parses at most one frame per channel per pass. The return value is the number of
                // leading bytes to drop, and the trim below relies on it lying between 0 and the
                // snapshot length.
                int dellen = doHxNetData(hxc.ip, hxc.port, hxc.srcType, hxc.devUUID, hxdata, hxdata.length);
                synchronized (this) // 其间追加的数据在尾部，保留
                {
                    // Example: the snapshot held 30 bytes, dellen is 12 and 5 bytes arrived in the
                    // meantime. hxc.data is now 35 bytes long, so rest gets the 23 bytes from
                    // index 12.
                    int restLen = hxc.data.length - dellen;
                    byte[] rest = new byte[restLen];
                    if (restLen > 0)
                    {
                        System.arraycopy(hxc.data, dellen, rest, 0, restLen);
                    }
                    hxc.data = rest;
                }
            }
        }

        //释放唯通道资源
        long tmpTime = System.currentTimeMillis();
        Iterator<Map.Entry<String, HxNetCacheData>> it = lstDevData.entrySet().iterator();
        synchronized (this)
        {
            while (it.hasNext())
            {
                Map.Entry<String, HxNetCacheData> entry = it.next();
                HxNetCacheData pt = entry.getValue();
                // lastKeepPacketTime changes only when recvCache appends, so a channel with no new
                // bytes for over 10,000 ms is removed even if unparsed data remains. A later
                // recvCache for that key starts a fresh entry.
                if (tmpTime-pt.lastKeepPacketTime>10*1000)
                {
                    Log.v("HxNetCacheCtrl", "释放通道 key=" + entry.getKey());
                    it.remove();
                }
            }
        }
    }

    int doHxNetData(String ipv4, int port, HxNetCacheSrcType st, String devUUID, byte[] buf, int len)
    {
        // Listeners are notified only when hxNetIsGetCmdOk.b is true, but tmp is returned either
        // way, so bytes can be dropped even when no frame was produced.
        int tmp = HXNetProtocol.hxNetGetFrame(buf, len, hxNetCmd, hxNetIsGetCmdOk);
        if (hxNetIsGetCmdOk.b)
        {
            recvfrom_notify(hxNetCmd, st, devUUID, ipv4, port);
        }

        return tmp;
    }

    public synchronized void recvCache(byte[] buff, int dalen, String ipv4, int port)
    {
        String key = ipv4 + ":" + port;
        if (dalen > 0)
        {
            HxNetCacheData cached = lstDevData.get(key);
            if (null != cached)
            {
                // Copies the data rather than keeping buff, so the caller may reuse its buffer.
                // For example, 8 cached bytes plus dalen 4 give a 12-byte array with the new bytes
                // starting at index 8.
                byte[] joined = new byte[cached.data.length + dalen];

                System.arraycopy(cached.data, 0, joined, 0, cached.data.length);
                System.arraycopy(buff, 0, joined, cached.data.length, dalen);
                cached.data = joined;
                cached.lastKeepPacketTime = System.currentTimeMillis();
            }
            else
            {
                HxNetCacheData hxc = new HxNetCacheData();
                hxc.data = new byte[dalen];
                System.arraycopy(buff, 0, hxc.data, 0, dalen);
                hxc.srcType = HxNetCacheSrcType.LAN;
                hxc.ip = ipv4;
                hxc.port = port;
                hxc.lastKeepPacketTime = System.currentTimeMillis();
                
                lstDevData.put(key, hxc);
            }
        }
    }

    /**
     * Works like the LAN variant but is keyed and tagged by devUUID; on a new entry ip stays null
     * and port stays 0.
     */
    public synchronized void recvCache(byte[] buff, int dalen, String devUUID)
    {
        if (dalen > 0)
        {
            HxNetCacheData cached = lstDevData.get(devUUID);
            if (null != cached)
            {
                byte[] joined = new byte[cached.data.length + dalen];

                System.arraycopy(cached.data, 0, joined, 0, cached.data.length);
                System.arraycopy(buff, 0, joined, cached.data.length, dalen);
                cached.data = joined;
                cached.lastKeepPacketTime = System.currentTimeMillis();
            }
            else
            {
                HxNetCacheData hxc = new HxNetCacheData();
                hxc.data = new byte[dalen];
                System.arraycopy(buff, 0, hxc.data, 0, dalen);
                hxc.srcType = HxNetCacheSrcType.YUN;
                hxc.devUUID = devUUID;
                hxc.lastKeepPacketTime = System.currentTimeMillis();
                
                lstDevData.put(devUUID, hxc);
            }

        }
    }

}

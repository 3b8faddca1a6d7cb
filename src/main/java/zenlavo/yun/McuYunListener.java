/*
 * Callbacks that McuYun fires on its own threads. The dispatch results come from the getIotDispath
 * thread, and connection, keep, data and subscription replies come from the receive thread.
 */
package zenlavo.yun;

import java.util.EventListener;

public interface McuYunListener extends EventListener
{
    public void dispatchServer(String ipv4, int port);

    public void dispatchError(int errID, String msg);

    public void connect_cb(boolean b);

    public void connectedDTRS();

    public void eventKeep(long rtt);

    public void eventRecvData(String devUUID, byte[] buf);

    public void eventSubscrDev(String devUUID);

    public void eventUnsubscrDev(String devUUID);

    public void eventIsOnline(String devUUID, boolean online);

    public void disconnect();


};

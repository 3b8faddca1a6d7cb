/*
 * HxNetCacheCtrl calls the devUUID variant for YUN data and the ip/port variant for LAN data.
 */
package zenlavo.cacahe;

import zenlavo.base.TzhNetFrame_Cmd;

import java.util.EventListener;

public interface HxNetCacheDelegate extends EventListener
{
    public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID);

    public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port);
}

/*
 * Holds one channel's pending receive bytes and source details; HxNetCacheCtrl stores it in its
 * map and trims it as frames are parsed.
 */
package zenlavo.cacahe;

public class HxNetCacheData
{
    public byte[]   data;
    public HxNetCacheSrcType srcType;
    public String   devUUID;
    public String   ip;
    public int      port;
    public long  lastKeepPacketTime; //最近一次保存数据的System.currentTimeMillis()
}

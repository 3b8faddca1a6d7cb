/*
 * Tags a cache entry's source and so chooses which HxNetCacheDelegate callback fires.
 */
package zenlavo.cacahe;

public enum HxNetCacheSrcType
{
    LAN, YUN
}

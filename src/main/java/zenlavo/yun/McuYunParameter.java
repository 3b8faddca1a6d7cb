/*
 * Host and port of the dispatch server that getIotDispath connects to.
 */
package zenlavo.yun;

public class McuYunParameter
{
    public static String  IOT_URL_IPV4 = "dispatch.example";
    public static int IOT_PORT_IPV4 = 9004;
};

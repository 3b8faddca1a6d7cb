/*
 * Command codes for the user protocol, sent as a frame's first byte. Each request has an even code
 * and its reply is the next odd code. Before login, McuYun treats a raw Data byte as the server's
 * login prompt and Data_Ret as login acceptance.
 */
package zenlavo.yun;

public class EzhUserProtocol
{
    public static final byte ezhUserProl_Data                           =0;
    public static final byte ezhUserProl_Data_Ret                       =1;
    public static final byte ezhUserProl_Keep                           =2;
    public static final byte ezhUserProl_Keep_Ret                       =3;
    public static final byte ezhUserProl_SubscrDev                      =4;
    public static final byte ezhUserProl_SubscrDev_Ret                  =5;
    public static final byte ezhUserProl_UnsubscrDev                    =6;
    public static final byte ezhUserProl_UnsubscrDev_Ret                =7;
    public static final byte ezhUserProl_IsOnline                       =8;
    public static final byte ezhUserProl_IsOnline_Ret                   =9;

};

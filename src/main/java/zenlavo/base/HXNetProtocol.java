/*
 * Declares native calls that parse and build frames; as in HXMiniData, a failed library load is
 * only logged, and each call then throws UnsatisfiedLinkError.
 */
package zenlavo.base;

import android.util.Log;

public class HXNetProtocol
{
	static {  
	    try {
	        System.loadLibrary("mcunet");
	    } catch (UnsatisfiedLinkError e) {
	        Log.e("lib-err",e.getMessage());
	    }
	}
public native static int hxNetGetFrame(byte[] buf,int buf_len,TzhNetFrame_Cmd frame_out,TzhBoolean isOk);
public native static byte[] hxNetCreateFrame(String flag_cpu,int data_len,byte[] data,boolean isUdp);
}

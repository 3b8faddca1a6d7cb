/*
 * Declares native mini-data calls from the mcunet library; a load failure is only logged, so the
 * calls then throw UnsatisfiedLinkError.
 */
package zenlavo.base;

import android.util.Log;

public class HXMiniData{
	static {  
	    try {
	        System.loadLibrary("mcunet");
	    } catch (UnsatisfiedLinkError e) {
	        Log.e("lib-err",e.getMessage());
	    }
	}
	
	public native static int miniDataGet(byte[] buf,int buf_len,TzhMiniData miniData_out,TzhBoolean isOk);
	public native static byte[] miniDataCreate(int para_len,byte[] para);
}

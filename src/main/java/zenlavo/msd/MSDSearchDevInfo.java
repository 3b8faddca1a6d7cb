package zenlavo.msd;

/**
 * Fields are plain public values. MSDSearchDev updates them in place for a known device.
 */
public class MSDSearchDevInfo {
	/** 设备UUID */
	public String devUUID;		//GUID
	/**
	 * JSON["f"]   =  dFlag 设备的类型
	 * JSON["n"]   =  devname 软件中显示的设备名字
	 * JSON["v"]   =  dvar 设备的软件版本
	 */
	public String flag;		//设备的类型
	public String devname; 	//软件中显示的设备名字
	public String dvar;		//设备的软件版本
	public String fromIP;	//来自IP地址
	public int port;		//发送的端口
	public String json;		//原始JSON结构体
	public long lastSearchTime; //上一次的回复时间
	
	/**
	 * Resets the strings to "" rather than null, so equals() on them cannot throw.
	 */
	public void empty () {
		this.devUUID = "";
		this.flag = "";
		this.devname = "";
		this.dvar = "";
		this.fromIP = "";
		this.port = 0;
		this.json = "";
		this.lastSearchTime = 0;
	}
}

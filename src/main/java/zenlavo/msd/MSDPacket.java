/*
 * Plain record of one outgoing packet: its ID, destination, payload, creation time in milliseconds
 * and a last-send time that starts at zero.
 */
package zenlavo.msd;

public class MSDPacket {
	public int packetID = 0;
	public String ip = null;
	public int port = 0;
	public byte[] data = null;
	public long initPacketTime = 0;
	public long sendPacketLastTime = 0;
	
	public MSDPacket(int packID, String ip, int port, byte[] data) {
		this.packetID = packID;
		this.ip = ip;
		this.port = port;
		this.data = data;
		
		this.initPacketTime = System.currentTimeMillis();
		this.sendPacketLastTime = 0;
	}
}

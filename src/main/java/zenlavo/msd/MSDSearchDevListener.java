/*
 * Callbacks from MSDSearchDev when a responding device appears, changes its UUID or JSON, times
 * out, or sends an invalid packet.
 */
package zenlavo.msd;

import java.util.EventListener;

public interface MSDSearchDevListener extends EventListener {
	public void Online(String fromIP, int port, MSDSearchDevInfo info);
	public void Update(String fromIP, int port, MSDSearchDevInfo info);
	public void Offline(String fromIP, int port, MSDSearchDevInfo info);
	public void errmsg(String fromIP, int port, String msg, byte[] data, int datalen);
}

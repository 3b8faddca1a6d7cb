/*
 * Callback for each datagram MSDNetUdp receives, with sender address and valid length.
 */
package zenlavo.msd;

import java.util.EventListener;

public interface MSDNetUdpDelegate extends EventListener {
	void recvfrom(String fromIP, int port, byte[] buff, int len);
}

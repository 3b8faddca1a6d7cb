/*
 * Stand-in for a device on the LAN: no real device can be had here. The tests and the example start
 * it on 127.0.0.1. It talks the library's own protocols, through the library's MSDService and
 * HXNetProtocol. It answers from its UDP port (port), the address that searches find:
 * - on that port: "MUDP" + id + data is answered "SUDP" + id, and the data goes back to the
 *   sender as a reliable packet of the stand-in's own, from its MSDService's port (acked holds
 *   those the sender acknowledged);
 *   "DUDP" + names + 0 + data is answered with the data, raw, when a name is its own; anything else
 *   goes back as it came;
 * - on 228.0.0.8:2288 it answers MSDSearchDev's "FMSD" with "RMSD" + UUID + "," + JSON + 0;
 * - on 228.0.0.8:12345 it answers SearchDev's request frame (empty flag, no data) with a frame
 *   holding "UUID\0JSON\0", or "flag\0devname\0dvar\0" when started as an older device.
 * Its JSON is {"f":flag,"n":name,"v":version}; its UUID, name and version may change, and silent
 * stops its answers to searches.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;
import zenlavo.msd.MSDListener;
import zenlavo.msd.MSDPacket;
import zenlavo.msd.MSDService;

public class DeviceStandIn {
	public static final String GROUP = "228.0.0.8";

	public final String flag;
	public volatile String uuid, name, version;
	public volatile boolean silent;
	public final boolean older;
	public final int port;
	public final LinkedBlockingQueue<MSDPacket> acked = new LinkedBlockingQueue<MSDPacket>();

	private final DatagramSocket udp;
	private final MulticastSocket msdSearch, frameSearch;
	private final MSDService reliable = new MSDService(0);
	private String lastReliable = "";

	public DeviceStandIn(String uuid, String name, String flag, String version, boolean older) throws IOException {
		this.uuid = uuid;
		this.name = name;
		this.flag = flag;
		this.version = version;
		this.older = older;
		udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		port = udp.getLocalPort();
		msdSearch = join(2288);
		frameSearch = join(12345);
		reliable.addListener(new MSDListener() {
			public void send_cb(MSDPacket packet) {
				acked.add(packet);
			}

			public void recvfrom(byte[] buff, int len, String fromIP, int port) {
			}

			public void err(int code, String msg, MSDPacket data) {
			}
		});
		serve(udp);
		serve(msdSearch);
		serve(frameSearch);
	}

	public String json() {
		return String.format("{\"f\":\"%s\",\"n\":\"%s\",\"v\":\"%s\"}", flag, name, version);
	}

	public void stop() {
		udp.close();
		msdSearch.close();
		frameSearch.close();
		reliable.stopService();
	}

	private static MulticastSocket join(int port) throws IOException {
		MulticastSocket s = new MulticastSocket(port);
		s.joinGroup(InetAddress.getByName(GROUP));
		return s;
	}

	private void serve(DatagramSocket s) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[5000];
			while (!s.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					byte[] reply = answer(s, Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress(), p.getPort());
					if (null != reply) {
						udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private byte[] answer(DatagramSocket s, byte[] d, String ip, int fromPort) {
		String prefix = new String(d, 0, Math.min(4, d.length), StandardCharsets.ISO_8859_1);
		if (s == msdSearch) {
			return silent || !prefix.equals("FMSD") ? null : ("RMSD" + uuid + "," + json() + "\0").getBytes(StandardCharsets.UTF_8);
		}
		if (s == frameSearch) {
			TzhNetFrame_Cmd cmd = new TzhNetFrame_Cmd();
			TzhBoolean ok = new TzhBoolean();
			HXNetProtocol.hxNetGetFrame(d, d.length, cmd, ok);
			if (silent || !ok.b || cmd.flag.length != 0 || cmd.parameter_len != 0) {
				return null;
			}
			byte[] info = ((older ? flag + "\0" + name + "\0" + version : uuid + "\0" + json()) + "\0").getBytes(StandardCharsets.UTF_8);
			return HXNetProtocol.hxNetCreateFrame("", info.length, info, true);
		}
		if (d.length >= 6 && prefix.equals("MUDP")) {
			String key = ip + ":" + fromPort + ":" + d[4] + ":" + d[5];
			synchronized (this) {
				if (!key.equals(lastReliable)) {
					lastReliable = key;
					reliable.sendMSUDP(Arrays.copyOfRange(d, 6, d.length), ip, fromPort);
				}
			}
			return new byte[] {'S', 'U', 'D', 'P', d[4], d[5]};
		}
		if (prefix.equals("DUDP")) {
			int zero = 4;
			while (zero < d.length && d[zero] != 0) {
				zero++;
			}
			String names = new String(d, 4, zero - 4, StandardCharsets.UTF_8);
			boolean mine = Arrays.asList(names.split(",")).contains(name);
			return mine && zero < d.length ? Arrays.copyOfRange(d, zero + 1, d.length) : null;
		}
		return d;
	}
}

/*
 * Runs three steps in order, each gated by a latch with a 5 s wait. First, the MSDSearchDev
 * listener records the device whose UUID matches. Next, MSDService sends a reliable packet to the
 * address from that reply and feeds each datagram it receives into HxNetCacheCtrl. Last, McuYun
 * goes from dispatch to login, subscription and a send, and feeds data from the cloud into the
 * same cache. The cache's two callbacks release the LAN and cloud latches, and the same frame is
 * sent both ways.
 */
package zenlavo.example;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhNetFrame_Cmd;
import zenlavo.cacahe.HxNetCacheCtrl;
import zenlavo.cacahe.HxNetCacheDelegate;
import zenlavo.msd.MSDListener;
import zenlavo.msd.MSDPacket;
import zenlavo.msd.MSDSearchDev;
import zenlavo.msd.MSDSearchDevInfo;
import zenlavo.msd.MSDSearchDevListener;
import zenlavo.msd.MSDService;
import zenlavo.yun.McuYun;
import zenlavo.yun.McuYunListener;
import zenlavo.yun.McuYunParameter;

/**
 * Plays an app that uses the library: finds a device on the LAN, talks to it with reliable UDP,
 * then through the cloud. The device and the cloud are the stand-ins from stubs/. Run it with
 * mvn -B test -Dtest=Example [-Dexample.uuid=...] [-Dexample.name=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	final String uuid = System.getProperty("example.uuid", "example-uuid-0001");
	final String name = System.getProperty("example.name", "example-lamp");
	/**
	 * Each latch opens once: found when the device is seen, and lanFrame and cloudFrame when the
	 * cache delivers a frame from that side.
	 */
	final CountDownLatch found = new CountDownLatch(1), lanFrame = new CountDownLatch(1), cloudFrame = new CountDownLatch(1);
	/**
	 * It is written on the search's callback thread and read after found.await; the count-down
	 * happens-before await returns, so the value is visible.
	 */
	MSDSearchDevInfo device;

	static void print(String line) {
		System.out.println("[example] " + line);
	}

	static String show(TzhNetFrame_Cmd frame) {
		// Only parameter_len bytes are shown, since parameter can be longer than the data.
		return "flag \"" + new String(frame.flag) + "\", data \"" + new String(frame.parameter, 0, frame.parameter_len) + "\"";
	}

	@Test
	public void run() throws Exception {
		CloudStandIn cloud = new CloudStandIn();
		byte[] data = "hello".getBytes();
		byte[] frame = HXNetProtocol.hxNetCreateFrame("cmd", data.length, data, true);

		HxNetCacheCtrl cache = new HxNetCacheCtrl();
		cache.addListener(new HxNetCacheDelegate() {
			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID) {
				print("cloud frame from " + devUUID + ": " + show(frame));
				cloudFrame.countDown();
			}

			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port) {
				print("LAN frame from " + ip + ":" + port + ": " + show(frame));
				lanFrame.countDown();
			}
		});

		MSDSearchDev search = new MSDSearchDev();
		search.addListener(new MSDSearchDevListener() {
			public void Online(String fromIP, int port, MSDSearchDevInfo info) {
				print("Online " + info.devUUID + " \"" + info.devname + "\" at " + fromIP + ":" + port);
				// Other devices that answer the search are printed but ignored.
				if (info.devUUID.equals(uuid)) {
					device = info;
					found.countDown();
				}
			}

			public void Update(String fromIP, int port, MSDSearchDevInfo info) {
			}

			public void Offline(String fromIP, int port, MSDSearchDevInfo info) {
			}

			public void errmsg(String fromIP, int port, String msg, byte[] data, int datalen) {
			}
		});
		// the device is switched on once the search listens: one that answers before addListener
		// would be listed without an Online
		DeviceStandIn dev = new DeviceStandIn(uuid, name, "lamp", "1.0", false);
		assertTrue(found.await(5, TimeUnit.SECONDS));

		// Port 0 lets the system pick any free local port.
		MSDService lan = new MSDService(0);
		lan.addListener(new MSDListener() {
			public void send_cb(MSDPacket packet) {
				print("send_cb: packet " + packet.packetID + " acknowledged by " + packet.ip + ":" + packet.port);
			}

			public void recvfrom(byte[] buff, int len, String fromIP, int port) {
				// Every datagram goes to the cache, which cuts it into frames kept per sender
				// address and port.
				cache.recvCache(buff, len, fromIP, port);
			}

			public void err(int code, String msg, MSDPacket data) {
				print("err " + code + " " + msg);
			}
		});
		// The target comes from the search reply, and the device's answer returns through
		// recvfrom.
		lan.sendMSUDP(frame, device.fromIP, device.port);
		assertTrue(lanFrame.await(5, TimeUnit.SECONDS));

		// These static settings are set before McuYun is created and dispatch is asked for.
		McuYunParameter.IOT_URL_IPV4 = "127.0.0.1";
		McuYunParameter.IOT_PORT_IPV4 = cloud.dispatchPort;
		McuYun yun = new McuYun("example-dpid");
		yun.addListener(new McuYunListener() {
			public void dispatchServer(String ipv4, int port) {
				print("dispatch server: " + ipv4 + ":" + port);
				// Connecting from the dispatch callback chains the steps: connect, then login,
				// which connectedDTRS reports.
				yun.connect_start(ipv4, port);
			}

			public void dispatchError(int errID, String msg) {
				print("dispatch error " + errID + " " + msg);
			}

			public void connect_cb(boolean b) {
				print("connect_cb " + b);
			}

			public void connectedDTRS() {
				print("logged in");
				yun.iotSubscr(uuid);
			}

			public void eventKeep(long rtt) {
			}

			public void eventRecvData(String devUUID, byte[] buf) {
				// Cloud data is keyed by the device UUID rather than by an address.
				cache.recvCache(buf, buf.length, devUUID);
			}

			public void eventSubscrDev(String devUUID) {
				print("subscribed to " + devUUID);
				// CloudStandIn returns Data only for devices the connection has subscribed to, so
				// the send waits for the subscription's answer.
				yun.iotSend(devUUID, frame);
			}

			public void eventUnsubscrDev(String devUUID) {
			}

			public void eventIsOnline(String devUUID, boolean online) {
			}

			public void disconnect() {
				print("disconnect");
			}
		});
		yun.getIotDispath();
		assertTrue(cloudFrame.await(5, TimeUnit.SECONDS));

		// Each service and server started above is stopped before the test ends.
		yun.stopService();
		lan.stopService();
		search.stopService();
		cache.stopService();
		cloud.stop();
		dev.stop();
		print("stopped");
	}
}

package zenlavo.msd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MSDServiceTest {
	static final String HOST = "127.0.0.1";
	LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<String>(), recv = new LinkedBlockingQueue<String>(),
			errs = new LinkedBlockingQueue<String>();
	DeviceStandIn dev;
	MSDService svc;

	@Before
	public void start() throws Exception {
		dev = new DeviceStandIn("uuid-1", "dev1", "lamp", "1.0", false);
	}

	MSDService service(int port) throws Exception {
		svc = new MSDService(port);
		svc.addListener(new MSDListener() {
			public void send_cb(MSDPacket packet) {
				sent.add("" + packet.packetID);
			}

			public void recvfrom(byte[] buff, int len, String fromIP, int port) {
				recv.add(fromIP + " " + new String(buff, 0, len));
			}

			public void err(int code, String msg, MSDPacket data) {
				errs.add(code + " " + msg + " " + data.packetID);
			}
		});
		return svc;
	}

	static String next(LinkedBlockingQueue<String> q) throws InterruptedException {
		return q.poll(2, TimeUnit.SECONDS);
	}

	@After
	public void stop() {
		if (null != svc) {
			svc.stopService();
			// The service's socket is stopped as well; svc stays null in tests that never call
			// service().
			svc.m_udp.stopNet();
		}
		dev.stop();
	}

	@Test
	public void udpSendsAndReceivesBothForms() throws Exception {
		MSDNetUdp udp = new MSDNetUdp(0);
		udp.addListener((ip, port, buff, len) -> recv.add(ip + " " + port + " " + new String(buff, 0, len)));
		// The device sends back what it gets, so the reply carries its address and port.
		udp.sendTo(HOST, dev.port, "one".getBytes());
		assertEquals(HOST + " " + dev.port + " one", next(recv));
		// With a length, only the first 3 bytes go out: "two".
		udp.sendTo(HOST, dev.port, "two-and-more".getBytes(), 3);
		assertEquals(HOST + " " + dev.port + " two", next(recv));
		udp.stopNet();
	}

	@Test
	public void reliablePacketIsAcknowledgedOrTimesOut() throws Exception {
		int id = service(0).sendMSUDP("hello".getBytes(), HOST, dev.port);
		// Once the device acknowledges, send_cb reports the ID that sendMSUDP returned.
		assertEquals("" + id, next(sent));
		try (DatagramSocket mute = new DatagramSocket()) {
			id = svc.sendMSUDP("hello".getBytes(), HOST, mute.getLocalPort());
			// Nothing comes for 2.5 s, then the timeout error within 2 s more, so the packet is
			// given up with code 100 between 2.5 and 4.5 s after it was sent.
			assertNull(errs.poll(2500, TimeUnit.MILLISECONDS));
			assertEquals("100 timeout packet remove " + id, next(errs));
		}
		// Neither packet produced another send_cb.
		assertNull(sent.poll());
	}

	@Test
	public void peersReliablePacketArrivesOnce() throws Exception {
		int port;
		// Binds a free port and closes it, so the service can be created on a port known in
		// advance for the raw peer below.
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		service(port).sendMSUDP("ping".getBytes(), HOST, dev.port);
		assertEquals(HOST + " ping", next(recv));
		// The device's reply was itself reliable, and the service acknowledged it.
		assertNotNull(dev.acked.poll(2, TimeUnit.SECONDS));
		// a repeat is answered, not passed on
		try (DatagramSocket peer = new DatagramSocket()) {
			peer.setSoTimeout(2000);
			byte[] mudp = {'M', 'U', 'D', 'P', 7, 0, 'h', 'i'};
			// The same packet is sent twice: each copy gets an ack, but the payload is handed on
			// once.
			for (int i = 0; i < 2; i++) {
				peer.send(new DatagramPacket(mudp, mudp.length, InetAddress.getByName(HOST), port));
				DatagramPacket ack = new DatagramPacket(new byte[6], 6);
				peer.receive(ack);
				// The 6-byte ack is a different four-letter tag followed by the same two bytes
				// that came after the packet's tag.
				assertEquals("SUDP\7\0", new String(ack.getData()));
			}
		}
		assertEquals(HOST + " hi", next(recv));
		assertNull(recv.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void stoppedServiceSendsNoReliablePacket() throws Exception {
		service(0).stopService();
		// Lets the stop take effect before the send.
		Thread.sleep(100);
		svc.sendMSUDP("late".getBytes(), HOST, dev.port);
		assertNull(recv.poll(1, TimeUnit.SECONDS));
		assertNull(sent.poll());
	}

	@Test
	public void takenPortReachesTheCaller() throws Exception {
		try (DatagramSocket taken = new DatagramSocket()) {
			// The port is still held by taken, so the constructor throws.
			new MSDService(taken.getLocalPort());
			fail("no SocketException");
		} catch (SocketException e) {
			// the caller learns that the service has no socket
		}
	}

	@Test
	public void sendtoAndDudpComeBack() throws Exception {
		service(0).sendto("raw".getBytes(), HOST, dev.port);
		assertEquals(HOST + " raw", next(recv));
		// The list holds "dev1", the device's name, so the device answers; the next call names
		// only another device and gets no reply.
		svc.sendDUDP("to-me".getBytes(), HOST, dev.port, new String[] {"other", "dev1"});
		assertEquals(HOST + " to-me", next(recv));
		svc.sendDUDP("not-me".getBytes(), HOST, dev.port, "other");
		assertNull(recv.poll(1, TimeUnit.SECONDS));
	}
}

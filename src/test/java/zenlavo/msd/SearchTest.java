/*
 * Checks the two device searches, MSDSearchDev and SearchDev, against DeviceStandIn devices and
 * hand-made replies on 127.0.0.1. listener turns each callback into one line with kind, address,
 * UUID, flag, name and dvar, or with an error message and the raw reply; next() waits for the next
 * line. The tests follow a device from Online through Update, when its name or UUID changes at the
 * same address, to Offline after it falls silent. They also check that a malformed reply is
 * reported, that a search starts again after a failed start, and that SearchDev reads both reply
 * forms.
 */
package zenlavo.msd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;
import zenlavo.base.HXNetProtocol;

// Needs the group 228.0.0.8 routed to loopback (../shared/lo-multicast).
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
	MSDSearchDevListener listener = new MSDSearchDevListener() {
		void add(String kind, String ip, int port, MSDSearchDevInfo i) {
			got.add(kind + " " + ip + ":" + port + " " + i.devUUID + " " + i.flag + " " + i.devname + " " + i.dvar);
		}

		public void Online(String fromIP, int port, MSDSearchDevInfo info) {
			add("Online", fromIP, port, info);
		}

		public void Update(String fromIP, int port, MSDSearchDevInfo info) {
			add("Update", fromIP, port, info);
		}

		public void Offline(String fromIP, int port, MSDSearchDevInfo info) {
			add("Offline", fromIP, port, info);
		}

		public void errmsg(String fromIP, int port, String msg, byte[] data, int datalen) {
			got.add(msg + " " + new String(data, 0, datalen));
		}
	};

	String next(int seconds) throws InterruptedException {
		return got.poll(seconds, TimeUnit.SECONDS);
	}

	/**
	 * java.util.Timer threads are named "Timer-" plus a number, so this collects the timer threads
	 * alive now.
	 */
	static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-")) {
				timers.add(t);
			}
		}
		return timers;
	}

	// The search starts in its constructor, so a device that answers before addListener would come
	// Online unheard: each device here is switched on once the listener is in.
	DeviceStandIn dev, older;
	MSDSearchDev msd;
	SearchDev frames;

	@After
	public void stop() {
		for (DeviceStandIn d : new DeviceStandIn[] {dev, older}) {
			if (null != d) {
				d.stop();
			}
		}
		if (null != msd) {
			msd.stopService();
		}
		if (null != frames) {
			frames.stopService();
		}
	}

	@Test
	public void msdSearchFindsUpdatesAndLosesTheDevice() throws Exception {
		// Taken before the search starts, so the timers it creates can be told apart at the end.
		Set<Thread> timers = timers();
		msd = new MSDSearchDev();
		msd.addListener(listener);
		msd.addListener(new MSDSearchDevListener() { // takes itself off while the others are told
			public void Online(String fromIP, int port, MSDSearchDevInfo info) {
				msd.removeListener(this);
			}

			public void Update(String fromIP, int port, MSDSearchDevInfo info) {
			}

			public void Offline(String fromIP, int port, MSDSearchDevInfo info) {
			}

			public void errmsg(String fromIP, int port, String msg, byte[] data, int datalen) {
			}
		});
		dev = new DeviceStandIn("uuid-m", "dev", "lamp", "1.0", false);
		assertEquals("Online 127.0.0.1:" + dev.port + " uuid-m lamp dev 1.0", next(3));
		assertNull(next(1)); // answers to the next searches change nothing
		// The device list keeps the name from the first reply.
		assertEquals("dev", msd.getDevList().get(0).devname);
		dev.name = "dev2";
		// quickSearch asks again at once, so the name change shows without waiting for the next
		// regular search.
		msd.quickSearch();
		assertEquals("Update 127.0.0.1:" + dev.port + " uuid-m lamp dev2 1.0", next(3));
		dev.uuid = "uuid-n"; // a new UUID at the same address is one Update
		msd.quickSearch();
		assertEquals("Update 127.0.0.1:" + dev.port + " uuid-n lamp dev2 1.0", next(3));
		assertNull(next(1));
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] bad = "RMSDuuid-x,{}".getBytes();
			// A reply with the right prefix but broken data is sent straight to the search's
			// socket.
			s.send(new DatagramPacket(bad, bad.length, InetAddress.getLoopbackAddress(), msd.sock.getLocalPort()));
		}
		assertEquals("search data format error RMSDuuid-x,{}", next(2));
		dev.silent = true;
		// No Offline comes for 19 s after the device goes silent, then one comes within 5 s more,
		// so a device is dropped between about 19 and 24 s after it stops answering.
		assertNull(next(19));
		assertEquals("Offline 127.0.0.1:" + dev.port + " uuid-n lamp dev2 1.0", next(5));
		Set<Thread> left = timers();
		left.removeAll(timers);
		assertEquals(new HashSet<Thread>(), left); // each quick search's timer has ended
	}

	@Test
	public void msdSearchStartsAgainAfterAFailedStart() throws Exception {
		msd = new MSDSearchDev();
		msd.addListener(listener);
		msd.stopService();
		Thread.sleep(100);
		int port;
		try (DatagramSocket taken = new DatagramSocket()) {
			port = taken.getLocalPort();
			// The port is taken, so this start fails; it must not throw, or the test would end
			// here.
			msd.startService(port);
		}
		// taken is closed by now, so the same port is free and the search starts.
		msd.startService(port);
		dev = new DeviceStandIn("uuid-r", "dev", "lamp", "1.0", false);
		assertEquals("Online 127.0.0.1:" + dev.port + " uuid-r lamp dev 1.0", next(3));
	}

	@Test
	public void frameSearchFindsBothFormsUpdatesAndLosesTheDevice() throws Exception {
		frames = new SearchDev();
		frames.addListener(listener);
		dev = new DeviceStandIn("uuid-f", "dev", "lamp", "1.0", false);
		assertEquals("Online 127.0.0.1:" + dev.port + " uuid-f lamp dev 1.0", next(3));
		dev.stop();
		Thread.sleep(300); // answers on their way when it stopped
		// Forgets the devices found so far, so the next device is reported Online afresh.
		frames.clearSearchDev();
		// The last argument true makes this device answer in the older form, which has no UUID,
		// hence the two spaces in the expected lines.
		older = new DeviceStandIn("uuid-o", "old", "fan", "0.9", true);
		frames.quickSearch();
		assertEquals("Online 127.0.0.1:" + older.port + "  fan old 0.9", next(3));
		assertEquals("old", frames.getDevList().get(0).devname);
		older.name = "old2";
		frames.quickSearch();
		assertEquals("Update 127.0.0.1:" + older.port + "  fan old2 0.9", next(3));
		older.silent = true;
		assertNull(next(19));
		assertEquals("Offline 127.0.0.1:" + older.port + "  fan old2 0.9", next(5));
	}

	@Test
	public void frameSearchTakesANewerReplyAfterAnOlderOne() throws Exception {
		frames = new SearchDev();
		frames.addListener(listener);
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Two replies come from one address: the older form (flag, name and version, each
			// ended by a zero byte), then the newer form (a UUID, then JSON).
			for (String info : new String[] {"fan\0old\0" + "0.9\0", "uuid-x\0{\"f\":\"fan\",\"n\":\"new\",\"v\":\"1.0\"}\0"}) {
				byte[] f = HXNetProtocol.hxNetCreateFrame("", info.length(), info.getBytes(), true);
				s.send(new DatagramPacket(f, f.length, InetAddress.getLoopbackAddress(), frames.sock.getLocalPort()));
			}
			assertEquals("Online 127.0.0.1:" + s.getLocalPort() + "  fan old 0.9", next(2));
			String update = next(2);
			// Only the start and end are checked; the UUID between them is left open.
			assertTrue(update, update.startsWith("Update 127.0.0.1:" + s.getLocalPort()) && update.endsWith(" fan new 1.0"));
		}
	}
}

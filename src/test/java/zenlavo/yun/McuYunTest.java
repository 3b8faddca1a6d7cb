/*
 * Checks McuYun against a CloudStandIn that is started fresh before each test, with
 * McuYunParameter pointed at its dispatch port. yun() builds the client and turns each listener
 * callback into one line in got. expect() takes the lines in order, waiting up to 3 s for each.
 * login() connects to the access port and requires connect, login and keep. The tests cover
 * dispatch and its failures, connection retries, keep, subscription, online queries, data round
 * trips, calls before login, and three ways a connection ends.
 */
package zenlavo.yun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class McuYunTest {
	LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
	CloudStandIn cloud;
	McuYun yun;

	@Before
	public void start() throws Exception {
		cloud = new CloudStandIn();
		McuYunParameter.IOT_URL_IPV4 = "127.0.0.1";
		McuYunParameter.IOT_PORT_IPV4 = cloud.dispatchPort;
	}

	@After
	public void stop() throws Exception {
		// Runs after every test, so each test must create yun through yun() or login().
		yun.stopService();
		cloud.stop();
	}

	McuYun yun(String dpid) {
		yun = new McuYun(dpid);
		yun.addListener(new McuYunListener() {
			public void dispatchServer(String ipv4, int port) {
				got.add("dispatch " + ipv4 + ":" + port);
			}

			public void dispatchError(int errID, String msg) {
				got.add("dispatchError " + errID);
			}

			public void connect_cb(boolean b) {
				got.add("connect " + b);
			}

			public void connectedDTRS() {
				got.add("dtrs");
			}

			public void eventKeep(long rtt) {
				got.add("keep");
			}

			public void eventRecvData(String devUUID, byte[] buf) {
				got.add("data " + devUUID + " " + new String(buf));
			}

			public void eventSubscrDev(String devUUID) {
				got.add("subscr " + devUUID);
			}

			public void eventUnsubscrDev(String devUUID) {
				got.add("unsubscr " + devUUID);
			}

			public void eventIsOnline(String devUUID, boolean online) {
				got.add("online " + devUUID + " " + online);
			}

			public void disconnect() {
				got.add("disconnect");
			}
		});
		return yun;
	}

	static int closedPort() throws Exception {
		// Binds a free port and closes it at once, leaving a port where connections are refused.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	String next() throws InterruptedException {
		return got.poll(3, TimeUnit.SECONDS);
	}

	void expect(String... events) throws InterruptedException {
		for (String e : events) {
			assertEquals(e, next());
		}
	}

	McuYun login() throws InterruptedException {
		assertTrue(yun("dpid").connect_start("127.0.0.1", cloud.accessPort));
		// A login gives these three events in this order, with keep after dtrs.
		expect("connect true", "dtrs", "keep");
		assertTrue(yun.isTcpConnected());
		return yun;
	}

	@Test
	public void dispatchGivesTheAccessServer() throws Exception {
		// With an empty dpid, no callback comes within 1 s.
		yun("").getIotDispath();
		assertNull(got.poll(1, TimeUnit.SECONDS));
		// Each yun() call makes a new client, so the old one is stopped first.
		yun.stopService();
		yun("dpid").getIotDispath();
		expect("dispatch 127.0.0.1:" + cloud.accessPort);
		// The dispatch server now writes only 5 of its 6 bytes, which gives error 1.
		cloud.dispatchBytes = 5;
		yun.getIotDispath();
		expect("dispatchError 1");
		// Nothing listens on this port, which gives error 2.
		McuYunParameter.IOT_PORT_IPV4 = closedPort();
		yun.getIotDispath();
		expect("dispatchError 2");
	}

	@Test
	public void connectsAndLogsInOrRetries() throws Exception {
		yun("dpid").connect_start("127.0.0.1", closedPort());
		// Each failed attempt is followed by disconnect and then a new attempt, so failures repeat
		// until a working address is given.
		expect("connect false", "disconnect", "connect false", "disconnect");
		assertFalse(yun.isTcpConnected());
		yun.connect_start("127.0.0.1", cloud.accessPort);
		String e = next();
		while (e.equals("connect false") || e.equals("disconnect")) {
			e = next(); // an attempt on the old port may still be under way
		}
		assertEquals("connect true", e);
		expect("dtrs", "keep");
		assertTrue(yun.isTcpConnected());
	}

	@Test
	public void keepIsAnswered() throws Exception {
		assertTrue(login().iotKeep());
		expect("keep");
	}

	@Test
	public void subscribeAndUnsubscribe() throws Exception {
		login().iotSubscr("dev-1");
		expect("subscr dev-1");
		yun.iotUnsubscr("dev-1");
		expect("unsubscr dev-1");
		yun.iotSend("dev-1", "hi".getBytes());
		assertNull(got.poll(1, TimeUnit.SECONDS)); // the device answers subscribers only
	}

	@Test
	public void isOnlineTellsBoth() throws Exception {
		cloud.online.add("dev-on");
		login().iotIsOnline("dev-on");
		expect("online dev-on true");
		yun.iotIsOnline("dev-off");
		expect("online dev-off false");
	}

	@Test
	public void dataComesBackAfterLoginOnly() throws Exception {
		yun("dpid");
		// Every call must return false before login; the whole expression is false only if each
		// one is.
		assertFalse(yun.iotKeep() || yun.iotSubscr("d") || yun.iotUnsubscr("d") || yun.iotIsOnline("d")
				|| yun.iotSend("d", new byte[1]) || yun.iotSend("d", new byte[1], 1));
		yun.stopService();
		login().iotSubscr("dev-1");
		expect("subscr dev-1");
		assertTrue(yun.iotSend("dev-1", "hello".getBytes()));
		expect("data dev-1 hello");
		// The length argument sends only the first 2 bytes.
		assertTrue(yun.iotSend("dev-1", "hello".getBytes(), 2));
		expect("data dev-1 he");
	}

	@Test
	public void disconnectWithoutReconnectAndServerClose() throws Exception {
		login().disconnect_not_reconnect();
		expect("disconnect");
		// No reconnect follows within 3 s.
		assertNull(got.poll(3, TimeUnit.SECONDS));
		assertFalse(yun.isTcpConnected());
		yun.stopService();
		login();
		// A close from the server side is reported as disconnect too.
		cloud.closeConnections();
		expect("disconnect");
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		login().disconnect_will_reconnect();
		expect("disconnect", "connect true", "dtrs", "keep");
		assertTrue(yun.isTcpConnected());
	}

	@Test
	public void stoppedServiceDoesNotReconnect() throws Exception {
		login().stopService();
		cloud.closeConnections();
		Thread.sleep(3000);
		// expect already took login's "connect true" off got, so any left would come from a
		// reconnect after stopService.
		assertFalse(got.contains("connect true"));
	}
}

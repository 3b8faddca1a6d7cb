/*
 * Checks that HxNetCacheCtrl puts frames back together per source and hands each whole frame to
 * its listener. LAN data goes in with an IP and port and comes out through the IP-and-port
 * callback. Cloud data goes in with a device UUID and comes out through the UUID callback.
 * Delivery is awaited with timeouts rather than checked at once, so results go into thread-safe
 * holders.
 */
package zenlavo.cacahe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhNetFrame_Cmd;

@RunWith(RobolectricTestRunner.class)
public class HxNetCacheCtrlTest {
	@Test
	public void wholeFramesReachTheirChannel() throws Exception {
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		HxNetCacheCtrl cache = new HxNetCacheCtrl();
		cache.addListener(new HxNetCacheDelegate() {
			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID) {
				got.add(devUUID + ":" + Arrays.toString(Arrays.copyOf(frame.parameter, frame.parameter_len)));
			}

			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port) {
				got.add(ip + ":" + port + ":" + Arrays.toString(Arrays.copyOf(frame.parameter, frame.parameter_len)));
			}
		});
		byte[] lan = HXNetProtocol.hxNetCreateFrame("", 2, new byte[] {1, 2}, true);
		// Only the first three bytes arrive here; the rest follow in a second call from the same
		// address and port, and only then does one frame come out.
		cache.recvCache(lan, 3, "127.0.0.1", 4000);
		Thread.sleep(100);
		cache.recvCache(Arrays.copyOfRange(lan, 3, lan.length), lan.length - 3, "127.0.0.1", 4000);
		assertEquals("127.0.0.1:4000:[1, 2]", got.poll(2, TimeUnit.SECONDS));
		byte[] yun = HXNetProtocol.hxNetCreateFrame("", 1, new byte[] {3}, false);
		cache.recvCache(yun, yun.length, "uuid-1");
		assertEquals("uuid-1:[3]", got.poll(2, TimeUnit.SECONDS));
		// a channel idle for 10 s is let go with its part frame
		cache.recvCache(lan, 3, "127.0.0.1", 4001);
		Thread.sleep(10500);
		cache.recvCache(Arrays.copyOfRange(lan, 3, lan.length), lan.length - 3, "127.0.0.1", 4001);
		// After the first half has been let go, the second half alone is not a frame, so nothing
		// is delivered.
		assertEquals(null, got.poll(1, TimeUnit.SECONDS));
		// a stopped cache hands on nothing
		cache.stopService();
		Thread.sleep(100);
		cache.recvCache(yun, yun.length, "uuid-1");
		assertEquals(null, got.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void framesFedWhileTheLoopRunsAllArrive() throws Exception {
		AtomicInteger frames = new AtomicInteger();
		HxNetCacheCtrl cache = new HxNetCacheCtrl();
		cache.addListener(new HxNetCacheDelegate() {
			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID) {
			}

			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port) {
				frames.incrementAndGet();
			}
		});
		byte[] lan = HXNetProtocol.hxNetCreateFrame("", 1, new byte[] {1}, true);
		for (int i = 0; i < 20000; i++) {
			// Ports cycle through 0 to 1999, so the first 2000 calls open channels and the other
			// 18000 add to open ones; every call carries one whole frame, hence 20000 are
			// expected.
			cache.recvCache(lan, lan.length, "127.0.0.1", i % 2000); // new channels and more frames for old ones
			// A 1 ms pause every 200 calls lets the cache work while more data keeps coming.
			if (i % 200 == 0) {
				Thread.sleep(1);
			}
		}
		// Waits at most 50 × 100 ms = 5 s for the count to reach 20000.
		for (int i = 0; i < 50 && frames.get() < 20000; i++) {
			Thread.sleep(100);
		}
		cache.stopService();
		assertEquals(20000, frames.get());
	}
}

/*
 * Stand-in for the cloud's servers: the real ones can't be had here. The tests and the example start
 * it on 127.0.0.1, on ports of its own choosing, and point McuYunParameter at dispatchPort.
 * - dispatch: on each connection writes the access server's IPv4 address (4 bytes) and port (2 bytes,
 *   little-endian), or only the first dispatchBytes of those, then closes;
 * - access: on each connection sends 0, reads "iot-user\0" and sends 1, then answers each mini frame
 *   (HXMiniData) with the codes of EzhUserProtocol: Keep with Keep_Ret; SubscrDev uuid with
 *   SubscrDev_Ret uuid, remembering it; UnsubscrDev uuid with UnsubscrDev_Ret uuid, forgetting it;
 *   IsOnline uuid with IsOnline_Ret uuid and 1 for a device in online, else 0; Data uuid data with
 *   Data_Ret uuid data, as if that device answered, when the connection subscribed to it.
 * closeConnections() closes every connection the access server holds.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import zenlavo.assist.HXStringUnit;
import zenlavo.assist.HXWritePacket;
import zenlavo.base.HXMiniData;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhMiniData;
import zenlavo.yun.EzhUserProtocol;

public class CloudStandIn {
	public final int dispatchPort, accessPort;
	public volatile int dispatchBytes = 6;
	public final Set<String> online = ConcurrentHashMap.newKeySet();

	private final ServerSocket dispatch, access;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

	public CloudStandIn() throws IOException {
		dispatch = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		access = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		dispatchPort = dispatch.getLocalPort();
		accessPort = access.getLocalPort();
		accept(dispatch, this::dispatch);
		accept(access, this::access);
	}

	public void closeConnections() throws IOException {
		for (Socket s : connections) {
			s.close();
		}
	}

	public void stop() throws IOException {
		dispatch.close();
		access.close();
		closeConnections();
	}

	private void accept(ServerSocket server, Consumer<Socket> serve) {
		thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					thread(() -> serve.accept(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void dispatch(Socket s) {
		try (Socket c = s) {
			byte[] where = {127, 0, 0, 1, (byte) accessPort, (byte) (accessPort >> 8)};
			c.getOutputStream().write(where, 0, dispatchBytes);
		} catch (IOException e) {
			// the client went away
		}
	}

	private void access(Socket s) {
		connections.add(s);
		Set<String> subscribed = new HashSet<String>();
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			out.write(EzhUserProtocol.ezhUserProl_Data);
			StringBuilder user = new StringBuilder();
			for (int b; (b = in.read()) > 0;) {
				user.append((char) b);
			}
			if (!user.toString().equals("iot-user")) {
				return;
			}
			out.write(EzhUserProtocol.ezhUserProl_Data_Ret);
			byte[] cache = new byte[0], rd = new byte[4096];
			TzhMiniData frame = new TzhMiniData();
			TzhBoolean ok = new TzhBoolean();
			for (int n; (n = in.read(rd)) > 0;) {
				cache = Arrays.copyOf(cache, cache.length + n);
				System.arraycopy(rd, 0, cache, cache.length - n, n);
				for (int used; (used = HXMiniData.miniDataGet(cache, cache.length, frame, ok)) > 0;) {
					cache = Arrays.copyOfRange(cache, used, cache.length);
					byte[] reply = ok.b ? answer(frame.parameter, frame.parameter_len, subscribed) : null;
					if (null != reply) {
						out.write(HXMiniData.miniDataCreate(reply.length, reply));
					}
				}
			}
		} catch (IOException e) {
			// closed by closeConnections() or by the client
		} finally {
			connections.remove(s);
		}
	}

	private byte[] answer(byte[] para, int len, Set<String> subscribed) {
		String uuid = HXStringUnit.getStringByByteArray(Arrays.copyOf(para, len), 1);
		int rest = 1 + uuid.getBytes().length + 1;
		HXWritePacket w = new HXWritePacket(len + 2);
		switch (para[0]) {
		case EzhUserProtocol.ezhUserProl_Keep:
			w.writeUnsignedChar(EzhUserProtocol.ezhUserProl_Keep_Ret);
			break;
		case EzhUserProtocol.ezhUserProl_SubscrDev:
			subscribed.add(uuid);
			w.writeUnsignedChar(EzhUserProtocol.ezhUserProl_SubscrDev_Ret);
			w.writeString(uuid);
			break;
		case EzhUserProtocol.ezhUserProl_UnsubscrDev:
			subscribed.remove(uuid);
			w.writeUnsignedChar(EzhUserProtocol.ezhUserProl_UnsubscrDev_Ret);
			w.writeString(uuid);
			break;
		case EzhUserProtocol.ezhUserProl_IsOnline:
			w.writeUnsignedChar(EzhUserProtocol.ezhUserProl_IsOnline_Ret);
			w.writeString(uuid);
			w.writeUnsignedChar((byte) (online.contains(uuid) ? 1 : 0));
			break;
		case EzhUserProtocol.ezhUserProl_Data:
			if (!subscribed.contains(uuid) || rest > len) {
				return null;
			}
			w.writeUnsignedChar(EzhUserProtocol.ezhUserProl_Data_Ret);
			w.writeString(uuid);
			w.writeByte(Arrays.copyOfRange(para, rest, len));
			break;
		default:
			return null;
		}
		return Arrays.copyOf(w.getBuff(), w.getBuffSize());
	}
}

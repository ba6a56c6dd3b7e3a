/*
 * Stand-in game server: a small plain host used in place of the real server, which is not rebuilt
 * here. It is started by the README's server command, the example and the tests. It listens on
 * 127.0.0.1 only: TCP answers the handshake (new session, reconnection, version check), the lag
 * ping and the manual disconnection; UDP verifies the init tag against the sessions' UDP tokens,
 * answers it and then runs a reliable-datagram transport per client address; HTTPS serves POST
 * /crypto, which gives a session a new session token and a new UDP token. Every message received
 * is printed and queued in `received` so tests can poll it.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.smartfoxserver.bitswarm.rdp.RDPTransport;
import com.smartfoxserver.bitswarm.rdp.TransportConfig;
import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandInServer
{
	// Action ids
	private static final int HANDSHAKE = 0, MANUAL_DISCONNECTION = 26, LAG_PING = 29, UDP_INIT = 32;

	// Reliable-datagram settings sent to the client with the UdpInit reply
	private static final int RESEND_INTERVAL_MS = 300, MAX_RESENDS = 5;

	private static final byte[] UDP_INIT_TAG_LABEL = { 'U', 'D', 'P', 'i' };
	private static final SecureRandom RANDOM = new SecureRandom();

	public static class Settings
	{
		public int tcpPort = 9977, udpPort = 9977, httpsPort = 8843; // 0 = a free port
		public String minVersion = "0.0.0"; // minimum client API version
		public int ct = 1024, ms = 65536, udpIdle = 10; // compression threshold, max message size, max UDP idle secs
		public boolean udpKeepAlive = true;
		public String udp = "on"; // on, off (no UdpInit reply) or silent (reply, then drop everything)

		// Reads --key=value arguments over the defaults
		public static Settings parse(String[] args)
		{
			var s = new Settings();

			for (String arg : args)
			{
				String[] kv = arg.replaceFirst("^--", "").split("=", 2);
				String v = kv.length > 1 ? kv[1] : "";

				switch (kv[0])
				{
					case "tcpPort": s.tcpPort = Integer.parseInt(v); break;
					case "udpPort": s.udpPort = Integer.parseInt(v); break;
					case "httpsPort": s.httpsPort = Integer.parseInt(v); break;
					case "minVersion": s.minVersion = v; break;
					case "ct": s.ct = Integer.parseInt(v); break;
					case "ms": s.ms = Integer.parseInt(v); break;
					case "udpIdle": s.udpIdle = Integer.parseInt(v); break;
					case "udpKeepAlive": s.udpKeepAlive = Boolean.parseBoolean(v); break;
					case "udp": s.udp = v; break;
					default: throw new IllegalArgumentException("Unknown setting: " + arg);
				}
			}

			return s;
		}
	}

	// Outlives its TCP connection so the client can reconnect with the token
	private static class Session
	{
		volatile String token = newToken();
		volatile String udpToken = newToken();
	}

	private record Peer(RDPTransport transport, EndPoint endPoint)
	{
	}

	public final BlockingQueue<ISFSObject> received = new LinkedBlockingQueue<>();

	private final Settings settings;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<InetSocketAddress, Peer> peers = new ConcurrentHashMap<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private ServerSocket tcpServer;
	private DatagramSocket udpSocket;
	private HttpsServer https;

	public StandInServer(Settings s)
	{
		settings = s;
	}

	public void start() throws Exception
	{
		// Every socket is bound to the loopback address, so only clients on the same machine can
		// reach the TCP, UDP or HTTPS side, whatever address a real server would listen on.
		InetAddress host = InetAddress.getByName("127.0.0.1");

		tcpServer = new ServerSocket(settings.tcpPort, 50, host);
		udpSocket = new DatagramSocket(new InetSocketAddress(host, settings.udpPort));
		https = HttpsServer.create(new InetSocketAddress(host, settings.httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		https.createContext("/crypto", this::crypto);

		thread("StandIn-TCP-accept", this::acceptLoop);
		thread("StandIn-UDP-reader", this::udpLoop);
		https.start();

		System.out.println("Stand-in server listening on 127.0.0.1: TCP port " + getTcpPort() + ", UDP port " + getUdpPort() + ", HTTPS port " + getHttpsPort());
	}

	public void stop()
	{
		closeQuietly(tcpServer);
		clients.forEach(StandInServer::closeQuietly);
		closeQuietly(udpSocket);
		peers.values().forEach(p -> p.transport().destroy());
		peers.clear();

		if (https != null)
			https.stop(0);

		System.out.println("Stand-in server stopped");
	}

	public int getTcpPort()
	{
		return tcpServer.getLocalPort();
	}

	public int getUdpPort()
	{
		return udpSocket.getLocalPort();
	}

	public int getHttpsPort()
	{
		return https.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception
	{
		var server = new StandInServer(Settings.parse(args));
		server.start();
		System.out.println("Stand-in server waiting for clients");
		Thread.currentThread().join();
	}

	private void acceptLoop()
	{
		while (!tcpServer.isClosed())
		{
			try
			{
				Socket sock = tcpServer.accept();
				clients.add(sock);
				thread("StandIn-TCP-" + sock.getPort(), () -> serveClient(sock));
			}
			catch (IOException e)
			{
				// Closed by stop()
			}
		}
	}

	private void serveClient(Socket sock)
	{
		Session session = null;

		try
		{
			var in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			var out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

			while (true)
			{
				byte header = in.readByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				String note = "";

				if ((header & 0x20) != 0)
				{
					byte[] raw = new InflaterInputStream(new ByteArrayInputStream(payload)).readAllBytes();
					note = " (compressed " + payload.length + " -> " + raw.length + " bytes)";
					payload = raw;
				}

				// Other actions are only printed and queued
				ISFSObject msg = receive("[TCP]", SFSObject.newFromBinaryData(payload), note);
				short action = msg.getShort("a");

				// A real SmartFoxServer also answers login, room and extension requests; here such
				// requests change no state and get no reply.
				if (action == HANDSHAKE)
					session = handshake(msg.getSFSObject("p"), session, out);
				else if (action == LAG_PING)
					send(out, LAG_PING, new SFSObject());
				else if (action == MANUAL_DISCONNECTION && session != null)
				{
					sessions.remove(session.token);
					System.out.println("[TCP] Session " + session.token + " removed");
				}
			}
		}
		catch (Exception e)
		{
			// EOF or error: the connection ends, the session stays
		}
		finally
		{
			// Dropping the connection leaves the session in place, and nothing here expires it, so
			// its token stays valid for reconnection until a manual disconnection or a /crypto
			// re-key removes it.
			clients.remove(sock);
			closeQuietly(sock);
		}
	}

	// Replies to the handshake and returns the session now attached to the connection
	private Session handshake(ISFSObject p, Session current, DataOutputStream out) throws IOException
	{
		String api = p.getString("api"), rt = p.getString("rt");
		System.out.println("[TCP] Handshake api=" + api + " cl=" + p.getString("cl") + (rt != null ? " rt=" + rt : ""));
		var r = new SFSObject();

		// A client below minVersion gets only error code 1 with both versions and no token, while
		// the connection stays open for further messages.
		if (compareVersions(api, settings.minVersion) < 0)
		{
			r.putShort("ec", (short) 1);
			r.putStringArray("ep", List.of(api, settings.minVersion));
		}
		else if (rt != null)
		{
			// An unknown reconnection token gets rt=false and the connection keeps whatever
			// session it had; a known one reuses that session but sends no UDP token or limits.
			Session s = sessions.get(rt);
			r.putBool("rt", s != null);

			if (s != null)
			{
				r.putShortString("tk", s.token);
				current = s;
			}
		}
		else
		{
			current = new Session();
			sessions.put(current.token, current);
			r.putShortString("tk", current.token);
			r.putShortString("ut", current.udpToken);
			r.putInt("ct", settings.ct);
			r.putInt("ms", settings.ms);
		}

		System.out.println("[TCP] Handshake reply " + r);
		send(out, HANDSHAKE, r);
		return current;
	}

	private static void send(DataOutputStream out, int action, ISFSObject params) throws IOException
	{
		byte[] data = message(action, params).toBinary();
		out.writeByte(0);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	// Compares dotted numbers numerically, ignoring any suffix after them ("3.2.0-RC" is 3.2.0)
	static int compareVersions(String a, String b)
	{
		int[] x = versionNumbers(a), y = versionNumbers(b);
		int n = Math.max(x.length, y.length);
		return Arrays.compare(Arrays.copyOf(x, n), Arrays.copyOf(y, n)); // missing parts count as 0
	}

	private static int[] versionNumbers(String v)
	{
		Matcher m = Pattern.compile("^\\d+(\\.\\d+)*").matcher(v.trim());
		return m.find() ? Arrays.stream(m.group().split("\\.")).mapToInt(Integer::parseInt).toArray() : new int[0];
	}

	private void udpLoop()
	{
		byte[] buf = new byte[65535];

		while (!udpSocket.isClosed())
		{
			try
			{
				var packet = new DatagramPacket(buf, buf.length);
				udpSocket.receive(packet);
				byte[] data = Arrays.copyOf(buf, packet.getLength());
				var from = (InetSocketAddress) packet.getSocketAddress();

				if (data.length == 0)
					continue;

				if (data[0] == -1)
					rawDatagram(Arrays.copyOfRange(data, 1, data.length), from);
				else
				{
					// Unknown addresses are ignored, udp=silent drops everything after the init
					Peer peer = peers.get(from);

					if (peer != null && !"silent".equals(settings.udp))
						peer.transport().dataReceived(data, peer.endPoint());
				}
			}
			catch (Exception e)
			{
				if (!udpSocket.isClosed())
					System.out.println("[UDP] Datagram dropped: " + e);
			}
		}
	}

	private void rawDatagram(byte[] data, InetSocketAddress from) throws Exception
	{
		ISFSObject msg = receive("[UDP]", SFSObject.newFromBinaryData(data), "");

		if (msg.getShort("a") != UDP_INIT)
			return;

		ISFSObject p = msg.getSFSObject("p");
		Session s = findUdpSession(p.getInt("u"), p.getLong("n"), p.getByteArray("t"));

		if (s == null)
		{
			System.out.println("[UDP] UdpInit tag matches no session, no reply");
			return;
		}

		System.out.println("[UDP] UdpInit verified for session " + s.token + " from " + from);

		if ("off".equals(settings.udp))
		{
			System.out.println("[UDP] udp=off, UdpInit not answered");
			return;
		}

		// The transport exists before the reply, so the client's first datagrams find it
		var cfg = new TransportConfig();
		cfg.resendIntervalMs = RESEND_INTERVAL_MS;
		cfg.maxResends = MAX_RESENDS;
		var tx = new RDPTransport(cfg);
		var pinged = new AtomicBoolean();

		// RDP data from the client is only logged and queued, and the server sends nothing of its
		// own over the transport.
		tx.setIncomingDataHandler((bytes, ep, mode) -> receive("[RDP " + mode + "]", SFSObject.newFromBinaryData(bytes), ""));
		tx.setOutgoingDataHandler((bytes, ep, mode) -> sendDatagram(bytes, ep.getAddress()));
		tx.setIncomingPingCallback(ep -> {
			if (pinged.compareAndSet(false, true))
				System.out.println("[RDP] First ping from " + ep);
		});
		tx.setReliableErrorCallback(err -> System.out.println("[RDP] Reliable error: " + err));
		tx.init();

		Peer old = peers.put(from, new Peer(tx, new EndPoint(s, from)));

		if (old != null)
			old.transport().destroy();

		var r = new SFSObject();
		r.putByte("ms", (byte) settings.udpIdle);
		r.putBool("uk", settings.udpKeepAlive);
		var rc = new SFSObject();
		rc.putInt("ri", RESEND_INTERVAL_MS);
		rc.putInt("mr", MAX_RESENDS);
		r.putSFSObject("rc", rc);

		byte[] body = message(UDP_INIT, r).toBinary();
		byte[] reply = ByteBuffer.allocate(1 + body.length).put((byte) -1).put(body).array();
		System.out.println("[UDP] UdpInit reply " + r);
		sendDatagram(reply, from);
	}

	/**
	 * Sessions hold no user id, so the uid is checked only through the tag, and the first session
	 * whose UDP token reproduces the tag is used.
	 */
	private Session findUdpSession(int uid, long n, byte[] tag) throws Exception
	{
		for (Session s : sessions.values())
			if (MessageDigest.isEqual(udpInitTag(s.udpToken, uid, n), tag))
				return s;

		return null;
	}

	// Same computation as the client: AES/CBC under the UDP token, zero IV, first block kept
	private static byte[] udpInitTag(String udpToken, int uid, long n) throws Exception
	{
		byte[] key = HexFormat.of().parseHex(udpToken);
		byte[] pt = ByteBuffer.allocate(16).put(UDP_INIT_TAG_LABEL).putInt(uid).putLong(n).array();
		var cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return Arrays.copyOf(cipher.doFinal(pt), 16);
	}

	private void sendDatagram(byte[] data, InetSocketAddress to)
	{
		try
		{
			udpSocket.send(new DatagramPacket(data, data.length, to));
		}
		catch (IOException e)
		{
			System.out.println("[UDP] Send failed: " + e);
		}
	}

	// Makes a self-signed certificate for localhost with the JDK's keytool
	private static SSLContext selfSignedContext() throws Exception
	{
		// keytool makes a new key pair and certificate, valid for two days, on every start, so the
		// certificate changes each run and a client cannot pin a fixed one.
		Path file = Files.createTempFile("standin", ".p12");
		Files.delete(file); // keytool refuses an existing empty file
		String pw = newToken();

		try
		{
			Process proc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin", "-dname", "CN=localhost",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", file.toString(), "-storepass", pw, "-keypass", pw)
				.redirectErrorStream(true).start();
			String output = new String(proc.getInputStream().readAllBytes());

			if (proc.waitFor() != 0)
				throw new IOException("keytool failed: " + output);

			var ks = KeyStore.getInstance("PKCS12");

			try (var in = Files.newInputStream(file))
			{
				ks.load(in, pw.toCharArray());
			}

			var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw.toCharArray());
			var ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		}
		finally
		{
			Files.deleteIfExists(file);
		}
	}

	// POST /crypto with {tk}: re-keys a known session and replies {tk, ut}, else 401
	private void crypto(HttpExchange ex) throws IOException
	{
		try (ex)
		{
			String tk = null;

			try
			{
				tk = SFSObject.newFromBinaryData(ex.getRequestBody().readAllBytes()).getShortString("tk");
			}
			catch (RuntimeException e)
			{
				// Malformed body
			}

			Session s = tk != null ? sessions.get(tk) : null;
			System.out.println("[HTTPS] " + ex.getRequestMethod() + " /crypto tk=" + tk);

			if (s == null || !"POST".equals(ex.getRequestMethod()))
			{
				System.out.println("[HTTPS] Unknown or malformed request, 401");
				ex.sendResponseHeaders(401, -1);
				return;
			}

			// The old token is removed, so a later reconnection with it fails, and the old UDP
			// token no longer verifies a UdpInit.
			sessions.remove(s.token);
			s.token = newToken();
			s.udpToken = newToken();
			sessions.put(s.token, s);

			var r = new SFSObject();
			r.putShortString("tk", s.token);
			r.putShortString("ut", s.udpToken);
			byte[] body = r.toBinary();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			System.out.println("[HTTPS] Session re-keyed, 200 " + r);
		}
	}

	// Prints a message and queues it for the tests
	private ISFSObject receive(String tag, ISFSObject msg, String note)
	{
		System.out.println(tag + " c=" + msg.getByte("c") + " a=" + msg.getShort("a") + " p=" + msg.getSFSObject("p") + note);
		received.add(msg);
		return msg;
	}

	private static ISFSObject message(int action, ISFSObject params)
	{
		var msg = new SFSObject();
		msg.putByte("c", (byte) 0);
		msg.putShort("a", (short) action);
		msg.putSFSObject("p", params);
		return msg;
	}

	private static String newToken()
	{
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private static void thread(String name, Runnable task)
	{
		var t = new Thread(task, name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException e)
		{
			// Ignored
		}
	}
}

/*
 * The transport under SmartFox. It owns the TCP and UDP socket clients, sends each request over
 * TCP, raw UDP or the reliable-datagram transport, and turns the socket events into the connect,
 * disconnect, connectionRetry, connectionResume, udpConnect, udpDisconnect and initCrypto events
 * SmartFox listens to. When the TCP socket drops unexpectedly and reconnectionSeconds is above 0,
 * it keeps trying to reconnect within that window; the handshake with the old session token then
 * decides through completeReconnection whether the session resumes.
 */
package sfs3.client.bitswarm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import sfs3.client.ConfigData;
import sfs3.client.SmartFox;
import sfs3.client.bitswarm.io.ClientCoreConfig;
import sfs3.client.bitswarm.io.Request;
import sfs3.client.bitswarm.io.SFSIOHandler;
import sfs3.client.bitswarm.io.TcpClient;
import sfs3.client.bitswarm.io.UdpClient;
import sfs3.client.core.ApiEvent;
import sfs3.client.core.EventDispatcher;
import sfs3.client.core.IDispatchable;
import sfs3.client.core.IEventListener;

public class BitSwarmClient implements IDispatchable
{
	public enum ConnectionMode
	{
		SOCKET
	}

	public static final class ConnSettings
	{
		public volatile int reconnectionSeconds = 0;
		public volatile int compressionThreshold = 0;
		public volatile int maxMessageSize = 0;
	}

	/**
	 * The wait between reconnection attempts, and also the margin before the deadline: a retry is
	 * scheduled only if it would start before reconnectionDeadline. For example, with a 5000 ms
	 * window and an error 4200 ms in, 4200 + 1000 is not below 5000, so the client gives up.
	 */
	private static final int RECONNECTION_DELAY_MS = 1000;

	private final Logger log = LoggerFactory.getLogger(BitSwarmClient.class);
	private final SmartFox sfs;
	private final EventDispatcher dispatcher = new EventDispatcher(this);
	private final ConnSettings connSettings = new ConnSettings();
	/**
	 * Only ever grows. incTotUdpInitCount returns the new value, so the first call returns 1.
	 */
	private final AtomicLong totUdpInitCount = new AtomicLong();

	private ExecutorService threadPool;
	private ScheduledExecutorService scheduler;
	private SFSIOHandler ioHandler;
	private ConfigData cfg;
	/**
	 * Replaced by openTcp on every reconnection attempt and read from socket, pool and scheduler
	 * threads. Readers copy it to a local before the null check, as isConnected does.
	 */
	private volatile TcpClient tcpClient;
	private volatile UdpClient udpClient;
	/**
	 * Set by disconnect, by a refused reconnection and at the end of the window. It makes the next
	 * socket drop final instead of starting reconnection, and only connect clears it.
	 */
	private volatile boolean manualDisconnection = false;
	/**
	 * True from an unexpected drop until completeReconnection, a give-up or the next drop. While
	 * it is set, socket errors lead to retries, and connect events carry isReconnection true.
	 */
	private volatile boolean reconnecting = false;
	private volatile long reconnectionDeadline;

	public BitSwarmClient(SmartFox sfs)
	{
		this.sfs = sfs;
	}

	/**
	 * Must run before connect. openTcp calls ioHandler.reset, and the socket clients and the
	 * reconnection path use threadPool and scheduler, which stay null until this sets them.
	 */
	public void init(ClientCoreConfig coreCfg)
	{
		threadPool = coreCfg.threadPool;
		scheduler = coreCfg.scheduler;
		ioHandler = coreCfg.ioHandler;
	}

	public SmartFox getSmartFox()
	{
		return sfs;
	}

	public ConfigData getConfigData()
	{
		return cfg;
	}

	public ExecutorService getThreadPool()
	{
		return threadPool;
	}

	public ScheduledExecutorService getScheduler()
	{
		return scheduler;
	}

	@Override
	public EventDispatcher getDispatcher()
	{
		return dispatcher;
	}

	public void addEventListener(String type, IEventListener listener)
	{
		dispatcher.addEventListener(type, listener);
	}

	public void removeEventListener(String type, IEventListener listener)
	{
		dispatcher.removeEventListener(type, listener);
	}

	public ConnSettings getConnSettings()
	{
		return connSettings;
	}

	public void setCompressionThreshold(int compressionThreshold)
	{
		connSettings.compressionThreshold = compressionThreshold;
	}

	public void setMaxMessageSize(int maxMessageSize)
	{
		connSettings.maxMessageSize = maxMessageSize;
	}

	public ConnectionMode getConnectionMode()
	{
		return ConnectionMode.SOCKET;
	}

	public long incTotUdpInitCount()
	{
		return totUdpInitCount.incrementAndGet();
	}

	/*................................ TCP ......................................*/

	public void connect(ConfigData cfg)
	{
		// openTcp reads cfg again on every reconnection attempt. Clearing the flag lets a new
		// connection reconnect after an earlier manual disconnect.
		this.cfg = cfg;
		manualDisconnection = false;
		openTcp();
	}

	private void openTcp()
	{
		// Drops bytes buffered from the previous socket; otherwise the first frame of the new
		// connection would be parsed after stale bytes.
		ioHandler.reset();
		TcpClient tcp = new TcpClient(this);
		tcp.addEventListener("Connected", this::onSocketConnect);
		tcp.addEventListener("Error", this::onSocketError);
		tcp.addEventListener("Disconnected", this::onSocketDisconnect);
		tcp.addEventListener("DataReceived", evt -> ioHandler.onDataRead((byte[]) evt.getParam("data")));
		// Assigned before connecting, so isConnected, send and the socket handlers all refer to
		// the new client.
		tcpClient = tcp;
		tcp.connect(cfg.host, cfg.port, cfg.tcpConnectionTimeout);
	}

	public boolean isConnected()
	{
		TcpClient tcp = tcpClient;
		return tcp != null && tcp.isConnected();
	}

	public void disconnect()
	{
		// Set before the socket closes, so onSocketDisconnect treats the coming drop as final and
		// does not reconnect.
		manualDisconnection = true;

		if (isConnected())
			tcpClient.disconnect("Manual", null);
	}

	public void killConnection()
	{
		tcpClient.kill();
	}

	/**
	 * On success it raises connectionResume. On refusal it marks the drop as manual, so the
	 * Disconnected that follows becomes a final disconnect instead of a new reconnection cycle.
	 */
	public void completeReconnection(boolean success)
	{
		reconnecting = false;

		if (success)
			dispatcher.dispatchEvent(new BitSwarmEvent("connectionResume", new HashMap<>()));
		else
		{
			manualDisconnection = true;
			tcpClient.disconnect("Reconnection refused", null);
		}
	}

	private void onSocketConnect(ApiEvent evt)
	{
		dispatcher.dispatchEvent(new BitSwarmEvent("connect", Map.of("success", true, "isReconnection", reconnecting)));
	}

	private void onSocketError(ApiEvent evt)
	{
		// During reconnection, a failed attempt raises no connect failure; it is retried or ends
		// the reconnection.
		if (reconnecting)
			retryOrGiveUp(String.valueOf(evt.getParam("errorMessage")));
		else
			dispatcher.dispatchEvent(new BitSwarmEvent("connect", Map.of("success", false, "errorMessage", String.valueOf(evt.getParam("errorMessage")))));
	}

	private void onSocketDisconnect(ApiEvent evt)
	{
		// The drop is final if it was manual, if it happened while already reconnecting (for
		// example, a resumed socket that dropped again) or if reconnection is disabled (0 or
		// below).
		if (manualDisconnection || reconnecting || connSettings.reconnectionSeconds <= 0)
		{
			reconnecting = false;
			disconnectUdp();
			dispatcher.dispatchEvent(new BitSwarmEvent("disconnect", evt.getParams()));
			return;
		}

		reconnecting = true;
		// With reconnectionSeconds 10, the deadline is now + 10000 ms. Multiplying by 1000L keeps
		// the arithmetic in long.
		reconnectionDeadline = System.currentTimeMillis() + connSettings.reconnectionSeconds * 1000L;
		log.info("Connection lost, reconnecting for up to {} seconds", connSettings.reconnectionSeconds);
		dispatcher.dispatchEvent(new BitSwarmEvent("connectionRetry", evt.getParams()));
		// The first attempt starts at once on the pool; later ones come through retryOrGiveUp
		// after the delay.
		threadPool.execute(this::reconnect);
		// This timer covers a socket that reconnected but never got its handshake answer;
		// retryOrGiveUp covers attempts that fail to connect.
		scheduler.schedule(this::onReconnectionWindowEnd, connSettings.reconnectionSeconds, TimeUnit.SECONDS);
	}

	// A socket that reconnected but got no handshake reply within the window is given up
	private void onReconnectionWindowEnd()
	{
		// If the socket is not connected, the attempts are still in the retry loop, and
		// retryOrGiveUp ends them at the deadline.
		if (reconnecting && isConnected())
		{
			manualDisconnection = true;
			tcpClient.disconnect("Reconnection failed", "No reply within the reconnection window");
		}
	}

	private void reconnect()
	{
		// Releases the dropped client before openTcp replaces the field.
		tcpClient.destroy(null);
		openTcp();
	}

	private void retryOrGiveUp(String errorMessage)
	{
		if (System.currentTimeMillis() + RECONNECTION_DELAY_MS < reconnectionDeadline)
			scheduler.schedule(this::reconnect, RECONNECTION_DELAY_MS, TimeUnit.MILLISECONDS);
		else
		{
			// Ends the reconnection with one disconnect event whose reason says it failed,
			// carrying the last attempt's error.
			reconnecting = false;
			disconnectUdp();
			dispatcher.dispatchEvent(new BitSwarmEvent("disconnect", Map.of("disconnectionReason", "Reconnection failed", "errorMessage", errorMessage)));
		}
	}

	/*................................ SEND ......................................*/

	public void send(Request request)
	{
		// A null frame means encodeFrame refused the message as too large and logged it; nothing
		// is written and no exception reaches the caller.
		if (request.getTransport() == TransportType.TCP)
		{
			byte[] frame = ioHandler.encodeFrame(request);

			if (frame != null)
				tcpClient.write(frame);

			return;
		}

		UdpClient udp = udpClient;

		if (udp == null)
			throw new IllegalStateException("UDP is not connected");

		// Only magic-byte requests may go before the UDP handshake. Every other UDP request needs
		// isUdpInited and passes its transport type to the client.
		if (request.useMagicByte())
			udp.write(ioHandler.encodeRaw(request));
		else if (udp.isUdpInited())
			udp.write(ioHandler.encodeMessage(request), request.getTransport());
		else
			throw new IllegalStateException("UDP handshake not completed");
	}

	/*................................ UDP ......................................*/

	public void connectUdp(String host, int port)
	{
		// Keeps at most one UDP client by releasing the previous one first.
		if (udpClient != null)
			udpClient.destroy(null);

		UdpClient udp = new UdpClient(this);
		udp.addEventListener("DataReceived", evt -> ioHandler.onUdpDataRead((byte[]) evt.getParam("data")));
		// The socket's Disconnected reaches SmartFox as udpDisconnect.
		udp.addEventListener("Disconnected", evt -> dispatcher.dispatchEvent(new BitSwarmEvent("udpDisconnect", evt.getParams())));
		udpClient = udp;
		udp.connect(host, port);
	}

	public boolean isUdpConnected()
	{
		UdpClient udp = udpClient;
		return udp != null && udp.isConnected();
	}

	public void disconnectUdp()
	{
		if (isUdpConnected())
			udpClient.disconnect();
	}

	/*................................ CRYPTO ......................................*/

	/**
	 * Fetches a new session token and UDP token over HTTPS and raises initCrypto with them.
	 */
	public void initCrypto()
	{
		// Runs on the pool, so the method returns before the HTTP exchange; the outcome comes only
		// through the initCrypto event.
		threadPool.execute(() -> {
			Map<String, Object> params = new HashMap<>();

			try
			{
				ISFSObject body = new SFSObject();
				body.putShortString("tk", sfs.getSessionToken());

				// Host and httpsPort come from the ConfigData passed to connect.
				// tcpConnectionTimeout bounds both connecting and reading.
				var conn = (HttpsURLConnection) new URL("https", cfg.host, cfg.httpsPort, "/crypto").openConnection();
				conn.setConnectTimeout(cfg.tcpConnectionTimeout);
				conn.setReadTimeout(cfg.tcpConnectionTimeout);

				if (cfg.allowUnsafeSSL)
				{
					// Only reached for loopback and site-local hosts, which SmartFox checks in connect
					SSLContext ctx = SSLContext.getInstance("TLS");
					ctx.init(null, new TrustManager[] { new TrustAll() }, null);
					conn.setSSLSocketFactory(ctx.getSocketFactory());
					conn.setHostnameVerifier((host, session) -> true);
				}

				conn.setRequestMethod("POST");
				conn.setDoOutput(true);

				try (OutputStream out = conn.getOutputStream())
				{
					out.write(body.toBinary());
				}

				// Any status other than 200 goes to the catch below and yields success false.
				if (conn.getResponseCode() != 200)
					throw new IllegalStateException("Token request refused, HTTP " + conn.getResponseCode());

				try (InputStream in = conn.getInputStream())
				{
					// The reply carries the new session token under "tk" and the UDP token under
					// "ut".
					ISFSObject reply = SFSObject.newFromBinaryData(in.readAllBytes());
					params.put("success", true);
					params.put("sessionToken", reply.getShortString("tk"));
					params.put("udpToken", reply.getShortString("ut"));
				}
			}
			catch (Exception e)
			{
				// Every failure, whether in the request, the status or the parsing, becomes
				// success false with the exception text as errorMessage.
				log.warn("Crypto initialization failed: {}", e.toString());
				params.put("success", false);
				params.put("errorMessage", e.toString());
			}

			// Dispatched on the pool thread in both cases, so listeners run there and not on the
			// caller's thread.
			dispatcher.dispatchEvent(new BitSwarmEvent("initCrypto", params));
		});
	}

	private static final class TrustAll implements X509TrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}

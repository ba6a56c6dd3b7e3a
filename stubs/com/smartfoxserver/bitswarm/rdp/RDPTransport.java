/*
 * Stand-in for the reliable-datagram library. Each datagram it builds starts with a kind byte
 * (never -1): unreliable data passes through; reliable data carries a sequence number, is acked
 * by the receiver, delivered once and resent until acked or until the resends run out, when the
 * error callback runs; pings are answered with a pong and both reach the ping callback.
 */
package com.smartfoxserver.bitswarm.rdp;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;

public class RDPTransport
{
	public interface DataHandler
	{
		void handle(byte[] data, EndPoint endPoint, TxpMode mode);
	}

	private static final byte UNRELIABLE = 1, RELIABLE = 2, ACK = 3, PING = 4, PONG = 5;

	private final TransportConfig cfg;
	private final AtomicInteger nextSeq = new AtomicInteger();
	private final Map<Integer, ScheduledFuture<?>> unacked = new ConcurrentHashMap<>();
	private final Set<Integer> delivered = ConcurrentHashMap.newKeySet();
	private ScheduledExecutorService timer;

	private DataHandler incomingDataHandler;
	private DataHandler outgoingDataHandler;
	private Consumer<EndPoint> incomingPingCallback;
	private Consumer<String> reliableErrorCallback;

	public RDPTransport(TransportConfig cfg)
	{
		this.cfg = cfg;
	}

	public void setIncomingDataHandler(DataHandler handler)
	{
		incomingDataHandler = handler;
	}

	public void setOutgoingDataHandler(DataHandler handler)
	{
		outgoingDataHandler = handler;
	}

	public void setIncomingPingCallback(Consumer<EndPoint> callback)
	{
		incomingPingCallback = callback;
	}

	public void setReliableErrorCallback(Consumer<String> callback)
	{
		reliableErrorCallback = callback;
	}

	public void init()
	{
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "RDPResender");
			t.setDaemon(true);
			return t;
		});
	}

	public void destroy()
	{
		unacked.values().forEach(f -> f.cancel(false));
		unacked.clear();
		timer.shutdownNow();
	}

	public void sendData(byte[] data, TxpMode mode, EndPoint endPoint)
	{
		if (mode != TxpMode.RELIABLE)
		{
			outgoingDataHandler.handle(frame(UNRELIABLE, 0, data), endPoint, mode);
			return;
		}

		int seq = nextSeq.incrementAndGet();
		byte[] datagram = frame(RELIABLE, seq, data);
		AtomicInteger resends = new AtomicInteger();

		outgoingDataHandler.handle(datagram, endPoint, mode);
		unacked.put(seq, timer.scheduleAtFixedRate(() -> {
			if (resends.incrementAndGet() > cfg.maxResends)
			{
				unacked.remove(seq).cancel(false);
				reliableErrorCallback.accept("Reliable datagram " + seq + " not acked after " + cfg.maxResends + " resends");
			}
			else
				outgoingDataHandler.handle(datagram, endPoint, mode);
		}, cfg.resendIntervalMs, cfg.resendIntervalMs, TimeUnit.MILLISECONDS));
	}

	public void sendPing(EndPoint endPoint)
	{
		outgoingDataHandler.handle(new byte[] { PING }, endPoint, TxpMode.UNRELIABLE);
	}

	public void dataReceived(byte[] datagram, EndPoint endPoint)
	{
		ByteBuffer buf = ByteBuffer.wrap(datagram);
		byte kind = buf.get();

		switch (kind)
		{
			case UNRELIABLE:
				deliver(Arrays.copyOfRange(datagram, 1, datagram.length), endPoint, TxpMode.UNRELIABLE);
				break;

			case RELIABLE:
				int seq = buf.getInt();
				outgoingDataHandler.handle(frame(ACK, seq, new byte[0]), endPoint, TxpMode.UNRELIABLE);

				// A resent copy whose ack was lost is acked again but not delivered twice
				if (delivered.add(seq))
					deliver(Arrays.copyOfRange(datagram, 5, datagram.length), endPoint, TxpMode.RELIABLE);
				break;

			case ACK:
				ScheduledFuture<?> resend = unacked.remove(buf.getInt());

				if (resend != null)
					resend.cancel(false);
				break;

			case PING:
				outgoingDataHandler.handle(new byte[] { PONG }, endPoint, TxpMode.UNRELIABLE);
				incomingPingCallback.accept(endPoint);
				break;

			case PONG:
				incomingPingCallback.accept(endPoint);
				break;

			default:
				throw new IllegalArgumentException("Unknown datagram kind " + kind);
		}
	}

	private void deliver(byte[] data, EndPoint endPoint, TxpMode mode)
	{
		if (cfg.threadPool != null)
			cfg.threadPool.execute(() -> incomingDataHandler.handle(data, endPoint, mode));
		else
			incomingDataHandler.handle(data, endPoint, mode);
	}

	private static byte[] frame(byte kind, int seq, byte[] data)
	{
		if (kind == UNRELIABLE)
			return ByteBuffer.allocate(1 + data.length).put(kind).put(data).array();

		return ByteBuffer.allocate(5 + data.length).put(kind).putInt(seq).put(data).array();
	}
}

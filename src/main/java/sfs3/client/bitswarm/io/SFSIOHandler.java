/*
 * Turns requests into bytes and bytes into replies. A TCP frame is one header byte (0x20 set when
 * the payload is Deflater-compressed), the payload length as an int, then the payload: the message
 * object with the controller "c", the action "a" and the params "p". Payloads above the
 * compression threshold are compressed, and one above the maximum message size is refused.
 * Incoming TCP bytes are buffered until whole frames are there, so frames split over several reads
 * or packed into one read both come out whole. Each reply goes to its handler.
 */
package sfs3.client.bitswarm.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.smartfoxserver.bitswarm.rdp.TransportConfig;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import sfs3.client.bitswarm.BitSwarmClient;
import sfs3.client.bitswarm.BitSwarmEvent;
import sfs3.client.requests.UdpInitRequest;
import sfs3.client.util.LagMonitor;

public class SFSIOHandler
{
	private static final int HEADER_SIZE = 5;
	private static final byte COMPRESSED = 0x20;
	static final byte MAGIC_BYTE = -1;
	private static final short HANDSHAKE = 0;
	private static final short UDP_INIT = 32;

	private final Logger log = LoggerFactory.getLogger(SFSIOHandler.class);
	private final BitSwarmClient bitSwarm;
	private byte[] pending = new byte[0];

	public SFSIOHandler(BitSwarmClient bitSwarm)
	{
		this.bitSwarm = bitSwarm;
	}

	/**
	 * The message of a request without any frame, as it travels over UDP.
	 */
	public byte[] encodeMessage(Request request)
	{
		ISFSObject message = new SFSObject();
		message.putByte("c", request.getController());
		message.putShort("a", request.getAction());
		message.putSFSObject("p", (ISFSObject) request.getContent());
		return message.toBinary();
	}

	/**
	 * A raw UDP datagram: the magic byte, then the message.
	 */
	public byte[] encodeRaw(Request request)
	{
		byte[] message = encodeMessage(request);
		return ByteBuffer.allocate(1 + message.length).put(MAGIC_BYTE).put(message).array();
	}

	/**
	 * A TCP frame of the request, or null when the message is above the maximum size.
	 */
	public byte[] encodeFrame(Request request)
	{
		byte[] payload = encodeMessage(request);
		var settings = bitSwarm.getConnSettings();
		byte header = 0;

		if (settings.maxMessageSize > 0 && payload.length > settings.maxMessageSize)
		{
			log.error("Request {} refused: message size {} is above the maximum of {}", request.getAction(), payload.length, settings.maxMessageSize);
			return null;
		}

		if (settings.compressionThreshold > 0 && payload.length > settings.compressionThreshold)
		{
			payload = compress(payload);
			header |= COMPRESSED;
		}

		return ByteBuffer.allocate(HEADER_SIZE + payload.length).put(header).putInt(payload.length).put(payload).array();
	}

	/**
	 * Drops a partial frame left from a previous connection.
	 */
	public synchronized void reset()
	{
		pending = new byte[0];
	}

	/**
	 * Takes the bytes of one TCP read and handles every frame they complete.
	 */
	public synchronized void onDataRead(byte[] data)
	{
		byte[] buf = Arrays.copyOf(pending, pending.length + data.length);
		System.arraycopy(data, 0, buf, pending.length, data.length);
		int pos = 0;

		while (buf.length - pos >= HEADER_SIZE)
		{
			ByteBuffer header = ByteBuffer.wrap(buf, pos, HEADER_SIZE);
			byte flags = header.get();
			int length = header.getInt();

			if (buf.length - pos - HEADER_SIZE < length)
				break;

			byte[] payload = Arrays.copyOfRange(buf, pos + HEADER_SIZE, pos + HEADER_SIZE + length);
			pos += HEADER_SIZE + length;

			try
			{
				if ((flags & COMPRESSED) != 0)
					payload = decompress(payload);

				handleMessage(SFSObject.newFromBinaryData(payload));
			}
			catch (Exception e)
			{
				log.warn("Error handling a TCP message, dropped", e);
			}
		}

		pending = Arrays.copyOfRange(buf, pos, buf.length);
	}

	/**
	 * Takes one message that arrived over UDP.
	 */
	public void onUdpDataRead(byte[] data)
	{
		handleMessage(SFSObject.newFromBinaryData(data));
	}

	private void handleMessage(ISFSObject message)
	{
		short action = message.getShort("a");
		ISFSObject params = message.getSFSObject("p");

		if (action == HANDSHAKE)
			bitSwarm.getSmartFox().handleHandShake(params);

		else if (action == LagMonitor.PING_ACTION_ID)
		{
			LagMonitor lagMonitor = bitSwarm.getSmartFox().getLagMonitor();

			if (lagMonitor != null)
				lagMonitor.onPingPong();
		}
		else if (action == UDP_INIT)
		{
			ISFSObject rc = params.getSFSObject(UdpInitRequest.KEY_RDP_CFG);
			TransportConfig rdpCfg = new TransportConfig();
			rdpCfg.resendIntervalMs = rc.getInt("ri");
			rdpCfg.maxResends = rc.getInt("mr");

			bitSwarm.getDispatcher().dispatchEvent(new BitSwarmEvent("UdpHandshake", Map.of(
				"maxUdpIdleSecs", params.getByte(UdpInitRequest.KEY_MAX_IDLE_SECS),
				"udpKeepAlive", params.getBool(UdpInitRequest.KEY_UDP_KEEPALIVE),
				"rdpCfg", rdpCfg)));
		}
		else
			log.debug("No handler for message {}", message);
	}

	private static byte[] compress(byte[] data)
	{
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		var out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];

		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));

		deflater.end();
		return out.toByteArray();
	}

	private static byte[] decompress(byte[] data) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		var out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];

		while (!inflater.finished())
		{
			int n = inflater.inflate(buf);

			if (n == 0 && inflater.needsInput())
				throw new DataFormatException("Truncated compressed payload");

			out.write(buf, 0, n);
		}

		inflater.end();
		return out.toByteArray();
	}
}

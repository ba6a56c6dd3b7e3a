/*
 * Carries the client's byte traffic over one TCP socket. connect opens the socket synchronously,
 * then starts a reader task that turns each read into a DataReceived event and a writer task that
 * drains the queue filled by write. Both tasks loop only while the shared socketState is
 * Connected; closeSocket sets it to Disconnected, closes the socket to unblock the reader and
 * queues an empty array to wake the writer. Success, failure and disconnection reach listeners as
 * Connected, Error and Disconnected events through evtDispatcher.
 */
package sfs3.client.bitswarm.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import sfs3.client.ConfigData;
import sfs3.client.bitswarm.BitSwarmClient;
import sfs3.client.bitswarm.SocketState;
import sfs3.client.bitswarm.TransportType;

public class TcpClient extends BaseSocketClient
{
	/**
	 * A single read delivers at most 8192 bytes, so a larger server message arrives as several
	 * DataReceived events.
	 */
	private final int READ_BUFF_SIZE = 8 * 1024;

	private final ConfigData cfg;

	// The TCP socket
	private Socket tcpSocket;
	/**
	 * Unbounded queue between callers of write and the writer task; an empty array in it is the
	 * writer's stop signal.
	 */
	private final BlockingQueue<byte[]> outPacketQ;

	// Connection params
	private String serverHost;
	private int serverPort;

	public TcpClient(BitSwarmClient bs)
	{
		super(bs);
		outPacketQ = new LinkedBlockingQueue<>();
		cfg = bs.getSmartFox().getConfig();
	}

	@Override
	public void connect(String host, int port)
	{
		// A timeout of 0 makes Socket.connect wait with no limit.
		connect(host, port, 0);
	}

	/**
	 * Initiate the connection on the TCP socket
	 */
	@Override
	public void connect(String host, int port, int timeout)
	{
		// Allows only one connection at a time: calling connect while Connecting or Connected
		// throws instead of opening a second socket.
		if (socketState.get() != SocketState.Disconnected)
			throw new IllegalStateException("Can't connect now, current state is: " + socketState);

		this.serverHost = host;
		this.serverPort = port;

		socketState.set(SocketState.Connecting);

		try
		{
			// Open the connection
			tcpSocket = new Socket();
			tcpSocket.setSoLinger(false, 0); // the kernel try to send all unsent data and the close() call exits immediately
			tcpSocket.setTcpNoDelay(cfg.useTcpNoDelay);

			// Connect to the server
			tcpSocket.connect(new InetSocketAddress(host, port), timeout);

			// Drop stop signals left from an earlier connection, such as the one a failed writer
			// queues for itself, so the new writer does not exit at once
			outPacketQ.removeIf(pk -> pk.length == 0);

			// Set connected state
			socketState.set(SocketState.Connected);

			// Start the send and receive loops
			threadPool.execute(this::readLoop);
			// The loops start only after the state is Connected, because each exits at once when
			// it sees any other state.
			threadPool.execute(this::writeLoop);

			// Send a connection notification
			SocketEvent evt = new SocketEvent("Connected");
			evtDispatcher.dispatchEvent(evt);
		}

		catch (IOException e)
		{
			// Reset socket state
			socketState.set(SocketState.Disconnected);

			log.warn(
				"Connection to {}:{} failed -- Cause: {}",
				this.serverHost,
				this.serverPort,
				e.getMessage());

			// Notify failure
			SocketEvent evt = new SocketEvent("Error");
			evt.getParams().put("errorMessage", e.getMessage());
			evtDispatcher.dispatchEvent(evt);
		}
	}

	/**
	 * Destroys all resources used on TCP level
	 */
	@Override
	public void destroy(Object obj)
	{
		super.destroy(obj);

		// closeSocket runs before the listeners are removed; this path dispatches no Disconnected
		// event.
		closeSocket();

		evtDispatcher.removeAll();
	}

	@Override
	public void disconnect()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Disconnects from the server
	 */
	@Override
	public void disconnect(String reason, String message)
	{
		// Rejects a second disconnect. The state is claimed atomically, so when the read and write
		// loops fail at once only one of them closes the socket and dispatches Disconnected.
		if (socketState.getAndSet(SocketState.Disconnected) == SocketState.Disconnected)
			throw new IllegalStateException("TCP connection is already closed");

		closeSocket();

		Map<String, Object> params = new HashMap<>();
		params.put("disconnectionReason", reason);
		params.put("errorMessage", message);

		evtDispatcher.dispatchEvent(new SocketEvent("Disconnected", params));
	}

	/**
	 * Abruptly closes the TCP socket.
	 */
	@Override
	public void kill()
	{
		try
		{
			tcpSocket.close();
		}
		catch (IOException e)
		{
			log.warn("Unexpected socket error", e);
		}
	}

	/**
	 * Sends a binary packet to the server through the TCP connection.
	 */
	@Override
	public void write(byte[] binaryData)
	{
		// Returns at once, and writeLoop sends the packet later in queue order. An empty array
		// passed here is taken as the stop signal.
		outPacketQ.add(binaryData);
	}

	@Override
	public void write(byte[] binData, TransportType tx)
	{
		throw new UnsupportedOperationException("Please use write(byte[]) instead");
	}

	/**
	 * Read loop, must run in its own thread.
	 * <p>
	 * It blocks on the socket and waits for incoming data. If something is received it dispatches a DataReceived event.
	 */
	private void readLoop()
	{
		Thread.currentThread().setName("TcpSocketReader");
		var buf = new byte[READ_BUFF_SIZE];
		int len;

		while (socketState.get() == SocketState.Connected)
		{
			try
			{
				// Blocks until data arrives, returns -1 when the server closes its side, and
				// throws once closeSocket has closed the socket.
				len = tcpSocket.getInputStream().read(buf);

				if (len == -1)
					throw new IOException("Connection closed from remote");

				// Copies only the len bytes read into a fresh array, because buf is reused by the
				// next read; a 300-byte read yields a 300-byte data array.
				var data = new byte[len];
				System.arraycopy(buf, 0, data, 0, data.length);

				SocketEvent evt = new SocketEvent("DataReceived");
				evt.getParams().put("data", data);

				evtDispatcher.dispatchEvent(evt);
			}
			catch (Exception e)
			{
				log.warn("TCP Read Error: {}, State: {}", e.getMessage(), socketState.toString());

				// After a local close the state is already Disconnected, so the error only ends
				// the loop; otherwise it becomes a Disconnected event with reason Unknown.
				if (socketState.get() != SocketState.Disconnected)
					disconnect("Unknown", e.getMessage());
			}
		}

		log.info("Exiting TCP Read Loop");

	}

	private void writeLoop()
	{
		Thread.currentThread().setName("TcpSocketWriter");

		while (socketState.get() == SocketState.Connected)
		{
			try
			{
				byte[] pk = outPacketQ.take();

				// An empty packet signals the loop to stop
				if (pk.length == 0)
					break;

				tcpSocket.getOutputStream().write(pk);
			}

			catch (Exception e)
			{
				log.warn("TCP Write Error: {}, State: {}", e.getMessage(), socketState.toString());

				if (socketState.get() != SocketState.Disconnected)
					disconnect("Unknown", e.getMessage());
			}
		}

		log.info("Exiting TCP Write Loop");
	}

	/**
	 * Closes the TCP socket so no more connection can be established til next connect call. It stops the read/write loops.
	 */
	private void closeSocket()
	{
		// Set disconnected state
		socketState.set(SocketState.Disconnected);

		// The state is set before the close, so the exceptions the loops get from the closed
		// socket count as expected and are not reported again.
		try
		{
			if (!tcpSocket.isClosed())
			{
				// Close socket
				tcpSocket.close();

				log.info("TCP Socket closed");
			}

			// Signal write loop
			outPacketQ.add(new byte[]{});
		}
		catch (Exception e)
		{
			log.warn("Error closing TCP socket", e);
		}
	}
}

/*
 * What the socket clients share: the transport that owns them, its pool, the socket state, the
 * dispatcher of their socket events and the operations each one implements.
 */
package sfs3.client.bitswarm.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.client.bitswarm.BitSwarmClient;
import sfs3.client.bitswarm.SocketState;
import sfs3.client.bitswarm.TransportType;
import sfs3.client.core.EventDispatcher;
import sfs3.client.core.IEventListener;

public abstract class BaseSocketClient
{
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected final BitSwarmClient bitSwarm;
	protected final ExecutorService threadPool;
	protected final AtomicReference<SocketState> socketState = new AtomicReference<>(SocketState.Disconnected);
	protected final EventDispatcher evtDispatcher = new EventDispatcher(this);

	protected BaseSocketClient(BitSwarmClient bs)
	{
		this.bitSwarm = bs;
		this.threadPool = bs.getThreadPool();
	}

	public void addEventListener(String type, IEventListener listener)
	{
		evtDispatcher.addEventListener(type, listener);
	}

	public boolean isConnected()
	{
		return socketState.get() == SocketState.Connected;
	}

	/**
	 * Releases what the client holds; subclasses close their sockets and drop their listeners.
	 */
	public void destroy(Object obj)
	{
		log.debug("Destroying {}", getClass().getSimpleName());
	}

	public abstract void connect(String host, int port);
	public abstract void connect(String host, int port, int timeout);
	public abstract void disconnect();
	public abstract void disconnect(String reason, String message);
	public abstract void kill();
	public abstract void write(byte[] binaryData);
	public abstract void write(byte[] binaryData, TransportType txType);
}

/*
 * Measures the round trip to the server: every interval seconds it sends a lag ping over TCP, and
 * on each reply it keeps the last queueSize round trips and raises pingPong with lagValue, their
 * average in milliseconds.
 */
package sfs3.client.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.smartfoxserver.entities.data.SFSObject;

import sfs3.client.SmartFox;
import sfs3.client.bitswarm.io.TcpRequest;
import sfs3.client.core.SFSEvent;

public class LagMonitor
{
	public static final short PING_ACTION_ID = 29;

	private final SmartFox sfs;
	private final int interval;
	private final int queueSize;
	private final Deque<Long> values = new ArrayDeque<>();
	private volatile long lastReqTime;
	private ScheduledFuture<?> pollTask;

	public LagMonitor(SmartFox sfs, int interval, int queueSize)
	{
		this.sfs = sfs;
		this.interval = interval;
		this.queueSize = queueSize;
	}

	public synchronized void start()
	{
		if (!isRunning())
			pollTask = sfs.getScheduler().scheduleAtFixedRate(this::ping, 0, interval, TimeUnit.SECONDS);
	}

	public synchronized void stop()
	{
		if (isRunning())
			pollTask.cancel(false);
	}

	public synchronized boolean isRunning()
	{
		return pollTask != null && !pollTask.isDone();
	}

	/**
	 * Called when the server answers a ping: records the round trip and raises pingPong.
	 */
	public void onPingPong()
	{
		long lag = System.currentTimeMillis() - lastReqTime;
		long average;

		synchronized (values)
		{
			values.addLast(lag);

			if (values.size() > queueSize)
				values.removeFirst();

			average = Math.round(values.stream().mapToLong(Long::longValue).average().orElse(0));
		}

		sfs.dispatchEvent(new SFSEvent("pingPong", Map.of("lagValue", (int) average)));
	}

	private void ping()
	{
		TcpRequest request = new TcpRequest((byte) 0, PING_ACTION_ID);
		request.setContent(new SFSObject());
		lastReqTime = System.currentTimeMillis();
		sfs.getBitSwarm().send(request);
	}
}

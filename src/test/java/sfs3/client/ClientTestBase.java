/*
 * Starts the stand-in server in-process on free ports, builds a SmartFox that records its events,
 * and waits for events and for the messages the server receives.
 */
package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;

import com.smartfoxserver.entities.data.ISFSObject;

import sfs3.client.core.ApiEvent;
import standin.StandInServer;

abstract class ClientTestBase
{
	protected StandInServer server;
	protected SmartFox sfs;
	protected final BlockingQueue<ApiEvent> events = new LinkedBlockingQueue<>();

	protected static StandInServer.Settings settings()
	{
		var s = new StandInServer.Settings();
		s.tcpPort = 0;
		s.udpPort = 0;
		s.httpsPort = 0;
		return s;
	}

	protected void startServer(StandInServer.Settings s) throws Exception
	{
		server = new StandInServer(s);
		server.start();
	}

	protected ConfigData config()
	{
		ConfigData cfg = new ConfigData();
		cfg.zone = "Test";
		cfg.port = server.getTcpPort();
		cfg.udpPort = server.getUdpPort();
		cfg.httpsPort = server.getHttpsPort();
		return cfg;
	}

	protected SmartFox newClient()
	{
		sfs = new SmartFox();

		for (String type : List.of("connection", "connectionLost", "connectionRetry", "connectionResume", "udpConnection", "udpConnectionLost", "pingPong"))
			sfs.addEventListener(type, events::add);

		return sfs;
	}

	/** Connects a new client with the default config and marks it logged in. */
	protected SmartFox connectedClient() throws Exception
	{
		startServer(settings());
		newClient().connect(config());
		assertEquals(true, await("connection").getParam("success"));
		received(0);
		sfs.setMySelf(new sfs3.client.entities.User(7, "Tester"));
		return sfs;
	}

	protected ApiEvent await(String type) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;

		for (ApiEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			if (e.getType().equals(type))
				return e;
		}

		return fail("No " + type + " event");
	}

	/** The params of the next message with that action the server gets, or null after the wait. */
	protected ISFSObject received(int action, long waitMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + waitMs;

		for (ISFSObject m; (m = server.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
		{
			if (m.getShort("a") == action)
				return m.getSFSObject("p");
		}

		return null;
	}

	protected ISFSObject received(int action) throws InterruptedException
	{
		ISFSObject p = received(action, 5000);
		assertNotNull(p, "Server got no message " + action);
		return p;
	}

	@AfterEach
	void stopServer()
	{
		if (sfs != null && sfs.isConnected())
			sfs.disconnect();

		if (server != null)
			server.stop();
	}
}

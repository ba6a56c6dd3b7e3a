/*
 * Exercises the UDP side of a TCP-connected client: the init message and its retries, reliable
 * requests, the idle check, keep-alive and the proxy port property. The server's udp and udpIdle
 * settings are set per test to change how it answers, reaching each outcome.
 */
package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import sfs3.client.bitswarm.TransportType;
import sfs3.client.core.ApiEvent;
import sfs3.client.entities.Room;
import sfs3.client.requests.JoinRoomRequest;
import sfs3.client.requests.UnbanUsersFromRoomRequest;
import standin.StandInServer;

class UdpTest extends ClientTestBase
{
	/**
	 * Unlike connectedClient this does not wait for the handshake message; it marks user 3 as
	 * logged in, which connectUdp requires.
	 */
	private void connectWith(StandInServer.Settings s) throws Exception
	{
		startServer(s);
		newClient().connect(config());
		await("connection");
		sfs.setMySelf(new sfs3.client.entities.User(3, "Udp"));
	}

	@Test
	void connectUdpInitsAndCarriesReliableRequests() throws Exception
	{
		connectedClient().connectUdp();
		assertEquals(true, await("udpConnection").getParam("success"));
		// The init message carries the logged-in user's id, 7 from connectedClient.
		assertEquals(7, received(32).getInt("u"));

		var req = new UnbanUsersFromRoomRequest("Bob", new Room(5, "Hall"));
		req.setTransportType(TransportType.UDP_RELIABLE);
		sfs.send(req);
		assertEquals(5, received(34).getInt("r"));
		// A reliable request arrives once; the one second wait shows no resent copy is delivered a
		// second time.
		assertNull(received(34, 1000));

		sfs.disconnectUdp();
		await("udpConnectionLost");
		assertTrue(sfs.isConnected());
	}

	@Test
	void connectUdpNeedsLogin() throws Exception
	{
		startServer(settings());
		newClient().connect(config());
		await("connection");
		var e = assertThrows(IllegalStateException.class, sfs::connectUdp);
		assertEquals("Cannot initialize UDP protocol until the client is connected and logged in", e.getMessage());
	}

	@Test
	void proxyPortPropertyRedirectsUdp() throws Exception
	{
		connectedClient();
		// Port 1 is set so that success can come only from the sfs.udp.proxyPort property; the
		// finally clears it for later tests.
		sfs.getConfig().udpPort = 1;
		System.setProperty("sfs.udp.proxyPort", String.valueOf(server.getUdpPort()));

		try
		{
			sfs.connectUdp();
			assertEquals(true, await("udpConnection").getParam("success"));
		}
		finally
		{
			System.clearProperty("sfs.udp.proxyPort");
		}
	}

	@Test
	void unansweredInitRetriesThenFails() throws Exception
	{
		var s = settings();
		s.udp = "off";
		connectWith(s);
		sfs.connectUdp();

		assertEquals(false, await("udpConnection").getParam("success"));
		// All three init messages have been sent by the time the failure is reported.
		for (int i = 0; i < 3; i++)
			received(32);
	}

	@Test
	void keepAliveHoldsAndSilenceEndsUdp() throws Exception
	{
		var s = settings();
		s.udpIdle = 5;
		connectWith(s);
		sfs.connectUdp();
		await("udpConnection");
		// With an idle limit of 5 seconds, staying connected for 9 seconds shows keep-alive
		// traffic holds the link.
		Thread.sleep(9000);
		assertTrue(sfs.isUdpConnected());
		server.stop();

		s.udp = "silent";
		s.udpIdle = 1;
		connectWith(s);
		sfs.connectUdp();
		await("udpConnection");
		assertEquals("UDP Connection timed out", await("udpConnectionLost").getParam("disconnectionReason"));
	}

	@Test
	void disconnectOnUdpConnectionStopsIdleCheck() throws Exception
	{
		var s = settings();
		s.udpIdle = 1;
		connectWith(s);
		sfs.addEventListener("udpConnection", e -> sfs.disconnectUdp());
		sfs.connectUdp();
		assertEquals("Manual", await("udpConnectionLost").getParam("disconnectionReason"));

		// For 5 seconds after the manual disconnect no second udpConnectionLost may appear, so the
		// idle check started on connection must have stopped.
		long end = System.currentTimeMillis() + 5000;
		for (ApiEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
			assertNotEquals("udpConnectionLost", e.getType());
	}

	@Test
	void unackedReliableDatagramEndsUdp() throws Exception
	{
		var s = settings();
		s.udp = "silent";
		connectWith(s);
		sfs.connectUdp();
		await("udpConnection");

		var req = new JoinRoomRequest(new Room(5, "Hall"));
		req.setTransportType(TransportType.UDP_RELIABLE);
		// Under the silent setting this reliable datagram goes unacked, and once its resends run
		// out the client reports an unstable connection.
		sfs.send(req);
		assertEquals("Unstable UDP Connection", await("udpConnectionLost").getParam("disconnectionReason"));
	}
}

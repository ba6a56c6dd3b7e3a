/*
 * Runs a client against the in-process test server through the stages of its connection: the
 * handshake payload, bad settings refused before any socket opens, a refused port, a version
 * refusal, manual and unplanned disconnection with reconnection, size limits, and TCP frame
 * reassembly. Each test waits on recorded events and on the messages the server logs.
 */
package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.smartfoxserver.entities.data.SFSObject;

import sfs3.client.bitswarm.io.SFSIOHandler;
import sfs3.client.bitswarm.io.TcpRequest;
import sfs3.client.entities.Room;
import sfs3.client.requests.UnbanUsersFromRoomRequest;

class ConnectionTest extends ClientTestBase
{
	@Test
	void handshakeCarriesVersionAndClientDetails() throws Exception
	{
		startServer(settings());
		newClient().setClientDetails("Unity:Android", "1.0");
		sfs.connect(config());

		assertEquals(true, await("connection").getParam("success"));
		var hs = received(0);
		assertEquals("3.2.0", hs.getString("api"));
		// The platform "Unity:Android" arrives as "Unity Android", so its colon becomes a space
		// and the version follows after a colon.
		assertEquals("Unity Android:1.0", hs.getString("cl"));
		assertTrue(sfs.isConnected());
	}

	@Test
	void badSettingsAreRefused() throws Exception
	{
		startServer(settings());
		// Each consumer breaks one setting of a valid config; messages[i] is the text expected for
		// changes.get(i), and connect throws at once.
		Consumer<ConfigData> noHost = c -> c.host = "", noZone = c -> c.zone = null, badPort = c -> c.port = 70000,
			unsafe = c -> { c.host = "192.0.2.1"; c.useSSL = true; c.allowUnsafeSSL = true; };
		String[] messages = { "Invalid Host/IpAddress", "Invalid Zone name", "Invalid TCP port. Valid range is 0..65535", "Unsafe SSL can only be used for local testing." };
		var changes = Arrays.asList(noHost, noZone, badPort, unsafe);

		for (int i = 0; i < messages.length; i++)
		{
			ConfigData cfg = config();
			changes.get(i).accept(cfg);
			var e = assertThrows(IllegalArgumentException.class, () -> new SmartFox().connect(cfg));
			assertEquals(messages[i], e.getMessage());
		}
	}

	@Test
	void serverDownFailsAndShutsDown() throws Exception
	{
		startServer(settings());
		ConfigData cfg = config();

		// Binding port 0 and closing the socket gives a local port nothing listens on, so the
		// connection is refused.
		try (var s = new ServerSocket(0))
		{
			cfg.port = s.getLocalPort();
		}

		newClient().connect(cfg);
		assertEquals(false, await("connection").getParam("success"));
		Thread.sleep(300);
		assertTrue(sfs.getExecutor().isShutdown());
	}

	@Test
	void obsoleteClientGetsErrorMessage() throws Exception
	{
		var s = settings();
		s.minVersion = "9.0.0";
		startServer(s);
		newClient().connect(config());

		var evt = await("connection");
		assertEquals(false, evt.getParam("success"));
		assertEquals("Client API version is obsolete: 3.2.0; required version: 9.0.0", evt.getParam("errorMessage"));
	}

	@Test
	void disconnectGivesConnectionLost() throws Exception
	{
		connectedClient().disconnect();
		assertEquals("Manual", await("connectionLost").getParam("disconnectionReason"));
	}

	@Test
	void killedConnectionResumes() throws Exception
	{
		connectedClient();
		String token = sfs.getSessionToken();
		sfs.setReconnectionSeconds(10);
		// Unlike disconnect, this leads to connectionRetry and then connectionResume, and the new
		// handshake carries the old token under rt; the unban afterwards shows the resumed
		// connection carries requests.
		sfs.killConnection();

		await("connectionRetry");
		await("connectionResume");
		assertEquals(token, received(0).getString("rt"));
		sfs.send(new UnbanUsersFromRoomRequest("Bob", new Room(3, "Hall")));
		assertEquals(3, received(34).getInt("r"));
	}

	@Test
	void reconnectionWindowRunsOut() throws Exception
	{
		connectedClient().setReconnectionSeconds(2);
		// With the server gone every retry fails, and after the 2 second window the client gives
		// up.
		server.stop();

		await("connectionRetry");
		assertEquals("Reconnection failed", await("connectionLost").getParam("disconnectionReason"));
	}

	@Test
	void largeRequestIsCompressedAndTooLargeOneRefused() throws Exception
	{
		connectedClient();
		sfs.send(new UnbanUsersFromRoomRequest("Bob", new Room(1, "Hall"), "x".repeat(5000)));
		assertEquals("x".repeat(5000), received(34).getString("m"));

		// 5000 characters pass intact at first; after the limit drops to 4000, a message of the
		// same size never reaches the server within 1 second.
		sfs.getBitSwarm().setMaxMessageSize(4000);
		sfs.send(new UnbanUsersFromRoomRequest("Bob", new Room(1, "Hall"), "y".repeat(5000)));
		assertNull(received(34, 1000));
	}

	@Test
	void framesAreReassembledAcrossAndWithinReads() throws Exception
	{
		connectedClient().enableLagMonitor(true, 1000);
		await("pingPong");
		var io = new SFSIOHandler(sfs.getBitSwarm());
		// A threshold of 10 puts this 200 character payload over it before the frame's first byte
		// is checked.
		sfs.getBitSwarm().setCompressionThreshold(10);
		var ping = new TcpRequest((byte) 0, (short) 29);
		var big = new SFSObject();
		big.putString("pad", "z".repeat(200));
		ping.setContent(big);
		byte[] frame = io.encodeFrame(ping);
		assertEquals(0x20, frame[0]);

		// The frame is fed as its first 7 bytes, then the rest plus a whole copy in one read, then
		// a third copy alone; three pingPong events show each was decoded.
		io.onDataRead(Arrays.copyOf(frame, 7));
		io.onDataRead(ByteBuffer.allocate(frame.length * 2 - 7).put(frame, 7, frame.length - 7).put(frame).array());
		io.onDataRead(frame);

		for (int i = 0; i < 3; i++)
			await("pingPong");
	}
}

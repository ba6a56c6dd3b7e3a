/*
 * Checks event dispatch: removing a listener, queuing in threadSafeMode until processEvents, the
 * printable version, and starting and stopping the lag monitor, which needs a logged-in user.
 */
package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import sfs3.client.core.ApiEvent;
import sfs3.client.core.IEventListener;
import sfs3.client.core.SFSEvent;

class EventsTest extends ClientTestBase
{
	@Test
	void removedListenerGetsNoMoreEvents() throws Exception
	{
		connectedClient();
		List<ApiEvent> got = new CopyOnWriteArrayList<>();
		IEventListener listener = got::add;
		sfs.addEventListener("custom", listener);
		sfs.dispatchEvent(new SFSEvent("custom", Map.of("n", 1)));
		sfs.removeEventListener("custom", listener);
		sfs.dispatchEvent(new SFSEvent("custom", Map.of("n", 2)));

		// The checks run right after dispatch with no wait, so delivery here is expected on the
		// calling thread.
		assertEquals(1, got.size());
		assertEquals(1, got.get(0).getParam("n"));
	}

	@Test
	void threadSafeModeQueuesUntilProcessEvents() throws Exception
	{
		startServer(settings());
		ConfigData cfg = config();
		cfg.threadSafeMode = true;
		newClient().connect(cfg);
		received(0);
		// In threadSafeMode events wait in a queue, so after the handshake and a pause none has
		// reached the listeners until processEvents runs them.
		Thread.sleep(300);
		assertTrue(events.isEmpty());

		sfs.processEvents();
		assertEquals(true, await("connection").getParam("success"));
	}

	@Test
	void versionIsPrintable()
	{
		assertEquals("3.2.0 RC", new SmartFox().getVersion());
	}

	@Test
	void lagMonitorRaisesPingPongUntilDisabled() throws Exception
	{
		connectedClient().enableLagMonitor(true, 1);
		int lag = (Integer) await("pingPong").getParam("lagValue");
		assertTrue(lag >= 0 && lag < 1000, "lag " + lag);

		sfs.enableLagMonitor(false);
		assertNull(sfs.getLagMonitor());
		// The first pause lets a ping already in flight be answered; events are cleared only after
		// it, so the second pause must see no pingPong.
		Thread.sleep(1500);
		events.clear();
		Thread.sleep(1500);
		assertTrue(events.isEmpty());
	}

	@Test
	void lagMonitorNeedsLogin() throws Exception
	{
		startServer(settings());
		newClient().enableLagMonitor(true);
		// Without setMySelf the client is not logged in, so enabling creates no monitor.
		assertNull(sfs.getLagMonitor());
	}

	@Test
	void logoutClearsUserAndStopsLagMonitor() throws Exception
	{
		connectedClient().enableLagMonitor(true, 1);
		await("pingPong");
		sfs.handleLogout();

		assertNull(sfs.getMySelf());
		assertNull(sfs.getLagMonitor());
		assertNull(sfs.getHttpUploadURI());

		sfs.setMySelf(new sfs3.client.entities.User(7, "Tester"));
		sfs.enableLagMonitor(true, 1);
		events.clear();
		await("pingPong");
	}
}

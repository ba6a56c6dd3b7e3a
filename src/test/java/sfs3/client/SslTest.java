/*
 * Checks useSSL connections: the test server accepted only with allowUnsafeSSL, the session and
 * UDP tokens set on connection, and which upload address is chosen.
 */
package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sfs3.client.entities.User;

class SslTest extends ClientTestBase
{
	@Test
	void unsafeSslOnLoopbackRenewsTokens() throws Exception
	{
		startServer(settings());
		ConfigData cfg = config();
		cfg.useSSL = true;
		cfg.allowUnsafeSSL = true;
		newClient().connect(cfg);

		var evt = await("connection");
		assertEquals(true, evt.getParam("success"));
		// The token sent in the handshake differs from the one the client keeps afterwards, which
		// matches the sessionToken in the connection event.
		assertNotEquals(received(0).getString("tk"), sfs.getSessionToken());
		assertEquals(evt.getParam("sessionToken"), sfs.getSessionToken());
		assertTrue(sfs.getUdpToken().matches("[0-9a-f]{32}"));
		// The upload address needs a user, so it stays null until setMySelf.
		assertNull(sfs.getHttpUploadURI());

		sfs.setMySelf(new User(1, "A"));
		assertTrue(sfs.getHttpUploadURI().startsWith("https://127.0.0.1:" + server.getHttpsPort() + "/"));
		sfs.connectUdp();
		assertEquals(true, await("udpConnection").getParam("success"));
	}

	@Test
	void plainConnectionUploadsOverHttp() throws Exception
	{
		connectedClient();
		assertTrue(sfs.getHttpUploadURI().startsWith("http://127.0.0.1:8088/"));
	}

	@Test
	void selfSignedCertificateRefusedWithoutUnsafeSsl() throws Exception
	{
		startServer(settings());
		ConfigData cfg = config();
		cfg.useSSL = true;
		newClient().connect(cfg);

		// Without allowUnsafeSSL the same server is refused.
		assertEquals(false, await("connection").getParam("success"));
	}
}

/*
 * A socket client for UDP: besides being connected, it knows whether its UDP handshake has set up
 * the reliable-datagram transport.
 */
package sfs3.client.bitswarm.io;

import sfs3.client.bitswarm.BitSwarmClient;

public abstract class BaseUdpSocketClient extends BaseSocketClient
{
	protected BaseUdpSocketClient(BitSwarmClient bs)
	{
		super(bs);
	}

	public abstract boolean isUdpInited();
}

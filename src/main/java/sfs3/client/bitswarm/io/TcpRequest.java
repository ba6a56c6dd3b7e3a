/*
 * Request preset to the TCP transport whose magic-byte flag is fixed off: the setter does nothing
 * and the getter always returns false.
 */
package sfs3.client.bitswarm.io;

import sfs3.client.bitswarm.TransportType;

public class TcpRequest extends Request
{

	public TcpRequest(byte controller, short action)
	{
		super(controller, action);
		setTransport(TransportType.TCP);
	}

	/*
	 * TCP packets don't get the magic byte in the header
	 */
	@Override
	public void useMagicByte(boolean value)
	{
		// NOP!
	}

	@Override
	public boolean useMagicByte() {
		return false;
	}

}

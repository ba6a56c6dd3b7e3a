/*
 * Request whose transport the caller chooses and whose magic-byte flag is kept in the inherited
 * usesMagicByte field, settable and readable.
 */
package sfs3.client.bitswarm.io;

import sfs3.client.bitswarm.TransportType;

public class UdpRequest extends Request
{
	public UdpRequest(byte controller, short action, TransportType txType)
	{
		super(controller, action);
		setTransport(txType);
	}

	@Override
	public boolean useMagicByte()
	{
		return usesMagicByte;
	}

	@Override
	public void useMagicByte(boolean value)
	{
		usesMagicByte = value;
	}
}

/*
 * How a message travels: TCP, unreliable UDP or reliable UDP, and the matching mode of the
 * reliable-datagram transport.
 */
package sfs3.client.bitswarm;

import com.smartfoxserver.bitswarm.rdp.TxpMode;

public enum TransportType
{
	TCP,
	UDP,
	UDP_RELIABLE;

	public static TxpMode toRdpMode(TransportType type)
	{
		switch (type)
		{
			case UDP: return TxpMode.UNRELIABLE;
			case UDP_RELIABLE: return TxpMode.RELIABLE;
			default: throw new IllegalArgumentException("No datagram mode for " + type);
		}
	}

	public static TransportType fromRdpMode(TxpMode mode)
	{
		return mode == TxpMode.RELIABLE ? UDP_RELIABLE : UDP;
	}
}

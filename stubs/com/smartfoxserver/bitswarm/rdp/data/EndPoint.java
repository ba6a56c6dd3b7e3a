/*
 * Stand-in for the reliable-datagram library's remote peer: an optional owner object (such as a
 * session) and the peer's socket address.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import java.net.InetSocketAddress;

public class EndPoint
{
	private final Object owner;
	private final InetSocketAddress address;

	public EndPoint(Object owner, InetSocketAddress address)
	{
		this.owner = owner;
		this.address = address;
	}

	public InetSocketAddress getAddress()
	{
		return address;
	}

	@Override
	public String toString()
	{
		return "EndPoint" + address;
	}
}

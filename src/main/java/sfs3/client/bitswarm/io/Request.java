/*
 * A message ready for the transport: controller, action, content (the params), the transport it
 * takes and whether it goes out raw with the magic byte.
 */
package sfs3.client.bitswarm.io;

import sfs3.client.bitswarm.TransportType;

public abstract class Request
{
	private final byte controller;
	private final short action;
	private Object content;
	private TransportType transport;
	protected boolean usesMagicByte = false;

	protected Request(byte controller, short action)
	{
		this.controller = controller;
		this.action = action;
	}

	public byte getController()
	{
		return controller;
	}

	public short getAction()
	{
		return action;
	}

	public Object getContent()
	{
		return content;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}

	public TransportType getTransport()
	{
		return transport;
	}

	public void setTransport(TransportType transport)
	{
		this.transport = transport;
	}

	public abstract boolean useMagicByte();

	public abstract void useMagicByte(boolean value);
}

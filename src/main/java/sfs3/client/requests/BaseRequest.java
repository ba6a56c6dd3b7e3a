/*
 * Base of every request: its action id, the params it fills in sfso, the target controller, the
 * transport it asks for and the magic-byte flag. getRequest builds a TcpRequest for TCP and a
 * UdpRequest for the UDP kinds, carrying sfso as content.
 */
package sfs3.client.requests;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.exceptions.SFSException;

import sfs3.client.ISmartFox;
import sfs3.client.bitswarm.TransportType;
import sfs3.client.bitswarm.io.Request;
import sfs3.client.bitswarm.io.TcpRequest;
import sfs3.client.bitswarm.io.UdpRequest;

public abstract class BaseRequest implements IClientRequest
{
	protected final ISFSObject sfso = new SFSObject();
	private final short id;
	private byte targetController = 0;
	private TransportType transportType = TransportType.TCP;
	private boolean usesMagicByte = false;

	protected BaseRequest(int id)
	{
		this.id = (short) id;
	}

	public void setTargetController(int controller)
	{
		targetController = (byte) controller;
	}

	public void setTransportType(TransportType transportType)
	{
		this.transportType = transportType;
	}

	public void useMagicByte(boolean value)
	{
		usesMagicByte = value;
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
	}

	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
	}

	@Override
	public Request getRequest()
	{
		Request request;

		if (transportType == TransportType.TCP)
			request = new TcpRequest(targetController, id);
		else
			request = new UdpRequest(targetController, id, transportType);

		request.useMagicByte(usesMagicByte);
		request.setContent(sfso);
		return request;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + sfso;
	}
}

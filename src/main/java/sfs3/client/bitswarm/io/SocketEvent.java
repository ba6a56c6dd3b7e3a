/*
 * An event that a socket client raises to the transport; its params can be filled after it is
 * created.
 */
package sfs3.client.bitswarm.io;

import java.util.HashMap;
import java.util.Map;

import sfs3.client.core.ApiEvent;

public class SocketEvent extends ApiEvent
{
	public SocketEvent(String type)
	{
		this(type, new HashMap<>());
	}

	public SocketEvent(String type, Map<String, Object> params)
	{
		super(type, params);
	}
}

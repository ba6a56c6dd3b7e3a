/*
 * An event that the transport raises to SmartFox and to its socket clients.
 */
package sfs3.client.bitswarm;

import java.util.Map;

import sfs3.client.core.ApiEvent;

public class BitSwarmEvent extends ApiEvent
{
	public BitSwarmEvent(String type, Map<String, Object> params)
	{
		super(type, params);
	}
}

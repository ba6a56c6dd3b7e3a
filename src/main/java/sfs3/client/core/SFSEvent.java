/*
 * An event that SmartFox raises to the application's listeners.
 */
package sfs3.client.core;

import java.util.Map;

public class SFSEvent extends ApiEvent
{
	public SFSEvent(String type, Map<String, Object> params)
	{
		super(type, params);
	}
}

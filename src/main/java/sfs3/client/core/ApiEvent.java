/*
 * An event: its type and a map of named params. The map is kept as given, so an event built with
 * a mutable map can be filled after it is created.
 */
package sfs3.client.core;

import java.util.Map;

public class ApiEvent
{
	private final String type;
	private final Map<String, Object> params;

	public ApiEvent(String type, Map<String, Object> params)
	{
		this.type = type;
		this.params = params;
	}

	public String getType()
	{
		return type;
	}

	public Map<String, Object> getParams()
	{
		return params;
	}

	public Object getParam(String key)
	{
		return params == null ? null : params.get(key);
	}

	@Override
	public String toString()
	{
		return type + " " + params;
	}
}

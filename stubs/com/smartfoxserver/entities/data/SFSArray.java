/*
 * Stand-in for the server library's typed list. Its elements are written with the same type bytes
 * as SFSObject values.
 */
package com.smartfoxserver.entities.data;

import java.util.ArrayList;
import java.util.List;

public class SFSArray implements ISFSArray
{
	final List<Object> items = new ArrayList<>();

	@Override
	public int size()
	{
		return items.size();
	}

	@Override
	public Object getElementAt(int index)
	{
		return items.get(index);
	}

	@Override
	public String getString(int index)
	{
		return (String) items.get(index);
	}

	@Override
	public void addString(String value)
	{
		items.add(value);
	}

	@Override
	public void addInt(int value)
	{
		items.add(value);
	}

	@Override
	public void addBool(boolean value)
	{
		items.add(value);
	}

	@Override
	public void addDouble(double value)
	{
		items.add(value);
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}

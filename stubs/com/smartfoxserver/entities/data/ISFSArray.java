/*
 * Stand-in for the server library's typed list that travels inside an ISFSObject.
 */
package com.smartfoxserver.entities.data;

public interface ISFSArray
{
	int size();
	Object getElementAt(int index);
	String getString(int index);
	void addString(String value);
	void addInt(int value);
	void addBool(boolean value);
	void addDouble(double value);
}

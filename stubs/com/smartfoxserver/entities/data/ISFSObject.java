/*
 * Stand-in for the server library's typed key/value message object. Getters return null for a
 * missing key and throw ClassCastException when the key holds another type.
 */
package com.smartfoxserver.entities.data;

import java.util.Collection;
import java.util.Set;

public interface ISFSObject
{
	boolean containsKey(String key);
	Set<String> getKeys();
	int size();
	Boolean getBool(String key);
	Byte getByte(String key);
	Short getShort(String key);
	Integer getInt(String key);
	Long getLong(String key);
	String getString(String key);
	String getShortString(String key);
	byte[] getByteArray(String key);
	Collection<String> getStringArray(String key);
	Collection<String> getShortStringArray(String key);
	ISFSObject getSFSObject(String key);
	ISFSArray getSFSArray(String key);
	void putBool(String key, boolean value);
	void putByte(String key, byte value);
	void putShort(String key, short value);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putString(String key, String value);
	void putShortString(String key, String value);
	void putByteArray(String key, byte[] value);
	void putStringArray(String key, Collection<String> value);
	void putShortStringArray(String key, Collection<String> value);
	void putSFSObject(String key, ISFSObject value);
	void putSFSArray(String key, ISFSArray value);
	byte[] toBinary();
}

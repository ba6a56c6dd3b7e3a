/*
 * Stand-in for the server library's typed key/value message object, with its own binary form:
 * a short entry count, then per entry the key, a type byte and the value. Numbers are big-endian,
 * strings are UTF-8 with a short length, arrays carry their element count first.
 */
package com.smartfoxserver.entities.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SFSObject implements ISFSObject
{
	private static final byte NULL = 0, BOOL = 1, BYTE = 2, SHORT = 3, INT = 4, LONG = 5, DOUBLE = 6,
			STRING = 7, BYTE_ARRAY = 8, STRING_ARRAY = 9, SFS_ARRAY = 10, SFS_OBJECT = 11;

	private final Map<String, Object> data = new LinkedHashMap<>();

	public static SFSObject newFromBinaryData(byte[] bytes)
	{
		try
		{
			return readObject(new DataInputStream(new ByteArrayInputStream(bytes)));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Malformed SFSObject data: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean containsKey(String key)
	{
		return data.containsKey(key);
	}

	@Override
	public Set<String> getKeys()
	{
		return data.keySet();
	}

	@Override
	public int size()
	{
		return data.size();
	}

	private <T> T get(String key, Class<T> type)
	{
		Object value = data.get(key);

		// A missing key and a key stored with a null value both give null here; only a non-null
		// value of another type throws.
		if (value != null && !type.isInstance(value))
			throw new ClassCastException("Key '" + key + "' holds a " + value.getClass().getSimpleName() + ", not a " + type.getSimpleName());

		return type.cast(value);
	}

	@Override
	public Boolean getBool(String key)
	{
		return get(key, Boolean.class);
	}

	@Override
	public Byte getByte(String key)
	{
		return get(key, Byte.class);
	}

	@Override
	public Short getShort(String key)
	{
		return get(key, Short.class);
	}

	@Override
	public Integer getInt(String key)
	{
		return get(key, Integer.class);
	}

	@Override
	public Long getLong(String key)
	{
		return get(key, Long.class);
	}

	@Override
	public String getString(String key)
	{
		return get(key, String.class);
	}

	@Override
	public String getShortString(String key)
	{
		return get(key, String.class);
	}

	@Override
	public byte[] getByteArray(String key)
	{
		return get(key, byte[].class);
	}

	@Override
	public Collection<String> getStringArray(String key)
	{
		return get(key, StringList.class);
	}

	@Override
	public Collection<String> getShortStringArray(String key)
	{
		// Plain and short string arrays are stored as the same StringList, so either getter reads
		// what either putter wrote.
		return getStringArray(key);
	}

	@Override
	public ISFSObject getSFSObject(String key)
	{
		return get(key, ISFSObject.class);
	}

	@Override
	public ISFSArray getSFSArray(String key)
	{
		return get(key, ISFSArray.class);
	}

	@Override
	public void putBool(String key, boolean value)
	{
		data.put(key, value);
	}

	@Override
	public void putByte(String key, byte value)
	{
		data.put(key, value);
	}

	@Override
	public void putShort(String key, short value)
	{
		data.put(key, value);
	}

	@Override
	public void putInt(String key, int value)
	{
		data.put(key, value);
	}

	@Override
	public void putLong(String key, long value)
	{
		data.put(key, value);
	}

	@Override
	public void putString(String key, String value)
	{
		data.put(key, value);
	}

	@Override
	public void putShortString(String key, String value)
	{
		// The 255 limit counts chars, not bytes; writeUTF in toBinary later encodes them as UTF-8,
		// so the encoded length can exceed 255 bytes.
		if (value != null && value.length() > 255)
			throw new IllegalArgumentException("Short string longer than 255 chars: " + key);

		data.put(key, value);
	}

	@Override
	public void putByteArray(String key, byte[] value)
	{
		data.put(key, value);
	}

	@Override
	public void putStringArray(String key, Collection<String> value)
	{
		data.put(key, value == null ? null : new StringList(value));
	}

	@Override
	public void putShortStringArray(String key, Collection<String> value)
	{
		putStringArray(key, value);
	}

	@Override
	public void putSFSObject(String key, ISFSObject value)
	{
		data.put(key, value);
	}

	@Override
	public void putSFSArray(String key, ISFSArray value)
	{
		data.put(key, value);
	}

	@Override
	public byte[] toBinary()
	{
		try
		{
			var bytes = new ByteArrayOutputStream();
			var out = new DataOutputStream(bytes);
			out.writeShort(data.size());

			for (var entry : data.entrySet())
			{
				out.writeUTF(entry.getKey());
				writeValue(out, entry.getValue());
			}

			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String toString()
	{
		var sb = new StringBuilder("{");

		for (var entry : data.entrySet())
		{
			Object v = entry.getValue();
			sb.append(sb.length() > 1 ? ", " : "").append(entry.getKey()).append('=')
				.append(v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : v);
		}

		return sb.append('}').toString();
	}

	private static void writeValue(DataOutputStream out, Object v) throws IOException
	{
		if (v == null)
			out.writeByte(NULL);
		else if (v instanceof Boolean)
		{
			out.writeByte(BOOL);
			out.writeBoolean((Boolean) v);
		}
		else if (v instanceof Byte)
		{
			out.writeByte(BYTE);
			out.writeByte((Byte) v);
		}
		else if (v instanceof Short)
		{
			out.writeByte(SHORT);
			out.writeShort((Short) v);
		}
		else if (v instanceof Integer)
		{
			out.writeByte(INT);
			out.writeInt((Integer) v);
		}
		else if (v instanceof Long)
		{
			out.writeByte(LONG);
			out.writeLong((Long) v);
		}
		else if (v instanceof Double)
		{
			out.writeByte(DOUBLE);
			out.writeDouble((Double) v);
		}
		else if (v instanceof String)
		{
			out.writeByte(STRING);
			out.writeUTF((String) v);
		}
		else if (v instanceof byte[])
		{
			out.writeByte(BYTE_ARRAY);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		}
		else if (v instanceof StringList)
		{
			out.writeByte(STRING_ARRAY);
			out.writeShort(((StringList) v).size());

			for (String s : (StringList) v)
				out.writeUTF(s);
		}
		else if (v instanceof SFSArray)
		{
			out.writeByte(SFS_ARRAY);
			out.writeShort(((SFSArray) v).size());

			for (Object item : ((SFSArray) v).items)
				writeValue(out, item);
		}
		else if (v instanceof ISFSObject)
		{
			out.writeByte(SFS_OBJECT);
			// A nested object is written by its own toBinary, so its entry count comes straight
			// after the type byte with no length prefix, and readValue reads it back through
			// readObject.
			out.write(((ISFSObject) v).toBinary());
		}
		else
			throw new IllegalArgumentException("Unsupported type: " + v.getClass());
	}

	private static SFSObject readObject(DataInputStream in) throws IOException
	{
		var obj = new SFSObject();
		int count = in.readUnsignedShort();

		for (int i = 0; i < count; i++)
		{
			String key = in.readUTF();
			obj.data.put(key, readValue(in));
		}

		return obj;
	}

	private static Object readValue(DataInputStream in) throws IOException
	{
		byte type = in.readByte();

		switch (type)
		{
			case NULL: return null;
			case BOOL: return in.readBoolean();
			case BYTE: return in.readByte();
			case SHORT: return in.readShort();
			case INT: return in.readInt();
			case LONG: return in.readLong();
			case DOUBLE: return in.readDouble();
			case STRING: return in.readUTF();
			case BYTE_ARRAY:
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				return bytes;
			case STRING_ARRAY:
				var strings = new StringList(List.of());
				int n = in.readUnsignedShort();

				for (int i = 0; i < n; i++)
					strings.add(in.readUTF());

				return strings;
			case SFS_ARRAY:
				var array = new SFSArray();
				int size = in.readUnsignedShort();

				for (int i = 0; i < size; i++)
					array.items.add(readValue(in));

				return array;
			case SFS_OBJECT: return readObject(in);
			default: throw new IOException("Unknown type byte " + type);
		}
	}

	// Marks a list of strings so that it keeps its own type byte
	private static final class StringList extends ArrayList<String>
	{
		private static final long serialVersionUID = 1L;

		StringList(Collection<String> items)
		{
			super(items);
		}
	}
}

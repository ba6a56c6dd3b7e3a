/*
 * A condition on a room or user variable, such as "level >= 5", that the server uses to find a
 * matching room. It travels as an array of the variable name, the condition and the value.
 */
package sfs3.client.entities.match;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.SFSArray;

public class MatchExpression
{
	private final String varName;
	private final String condition;
	private final Object value;

	public MatchExpression(String varName, String condition, Object value)
	{
		this.varName = varName;
		this.condition = condition;
		this.value = value;
	}

	public ISFSArray toSFSArray()
	{
		ISFSArray array = new SFSArray();
		array.addString(varName);
		array.addString(condition);

		if (value instanceof Boolean)
			array.addBool((Boolean) value);
		else if (value instanceof Integer)
			array.addInt((Integer) value);
		else if (value instanceof Number)
			array.addDouble(((Number) value).doubleValue());
		else
			array.addString(String.valueOf(value));

		return array;
	}
}

/*
 * Turns an error code from the server into a readable message, filling the code's placeholders
 * with the params the server sent.
 */
package sfs3.client.util;

import java.text.MessageFormat;
import java.util.Map;

public final class SFSErrorCodes
{
	private static final Map<Short, String> MESSAGES = Map.of(
		(short) 0, "Handshake error: {0}",
		(short) 1, "Client API version is obsolete: {0}; required version: {1}");

	private SFSErrorCodes()
	{
	}

	public static String getErrorMessage(short code, Object[] params)
	{
		String pattern = MESSAGES.get(code);

		if (pattern == null)
			return "Unknown error code: " + code;

		return MessageFormat.format(pattern, params);
	}
}

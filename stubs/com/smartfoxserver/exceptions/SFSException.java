/*
 * Stand-in for the server library's checked exception that requests throw while they are validated
 * or built. Only the constructors the client code calls are here.
 */
package com.smartfoxserver.exceptions;

public class SFSException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SFSException(String message)
	{
		super(message);
	}

	public SFSException(Throwable cause)
	{
		super(cause);
	}
}

/*
 * Carries a summary message plus the individual problems found while validating a request, so
 * callers can show every error at once rather than only the first.
 */
package sfs3.client.requests;

import com.smartfoxserver.exceptions.SFSException;

import java.util.Collections;
import java.util.List;

/**
 * Describes an error that has occurred during the validation of a request or object
 */

public class SFSValidationException extends SFSException
{
	private static final long serialVersionUID = -8858233074454576306L;
	
	private final List<String> errors;
	

	public SFSValidationException(String message, List<String> errors)
	{
		super(message);
		this.errors = errors;
	}
	
	public List<String> getErrors()
	{
		return Collections.unmodifiableList(errors);
	}
}

/*
 * A request the application hands to SmartFox.send: validate checks it, execute fills its payload
 * and getRequest gives the message the transport sends.
 */
package sfs3.client.requests;

import com.smartfoxserver.exceptions.SFSException;

import sfs3.client.ISmartFox;
import sfs3.client.bitswarm.io.Request;

public interface IClientRequest
{
	void validate(ISmartFox sfs) throws SFSValidationException;
	void execute(ISmartFox sfs) throws SFSException;
	Request getRequest();
}

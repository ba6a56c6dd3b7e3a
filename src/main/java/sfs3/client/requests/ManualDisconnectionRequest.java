/*
 * Tells the server that the client leaves on purpose, so the server forgets the session instead of
 * keeping it for a reconnection.
 */
package sfs3.client.requests;

public class ManualDisconnectionRequest extends BaseRequest
{
	public ManualDisconnectionRequest()
	{
		super(26);
	}
}

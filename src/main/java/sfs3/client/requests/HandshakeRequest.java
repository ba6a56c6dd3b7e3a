/*
 * The first message on a TCP connection: the API version, the client details and, when
 * reconnecting, the previous session token.
 */
package sfs3.client.requests;

public class HandshakeRequest extends BaseRequest
{
	public static final String KEY_API = "api";
	public static final String KEY_CLIENT_TYPE = "cl";
	public static final String KEY_RECONNECTION_TOKEN = "rt";

	public HandshakeRequest(String apiVersion, String reconnectionToken, String clientDetails)
	{
		super(0);
		sfso.putString(KEY_API, apiVersion);
		sfso.putString(KEY_CLIENT_TYPE, clientDetails);

		if (reconnectionToken != null)
			sfso.putString(KEY_RECONNECTION_TOKEN, reconnectionToken);
	}
}

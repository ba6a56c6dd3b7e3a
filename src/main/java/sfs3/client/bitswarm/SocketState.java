/*
 * The state of a TCP or UDP socket client.
 */
package sfs3.client.bitswarm;

public enum SocketState
{
	Disconnected,
	Connecting,
	Connected
}

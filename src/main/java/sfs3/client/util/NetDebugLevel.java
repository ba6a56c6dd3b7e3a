/*
 * How much network detail the client logs: nothing, the packets, or the protocol as well.
 */
package sfs3.client.util;

public enum NetDebugLevel
{
	OFF,
	PACKET,
	PROTOCOL
}

/*
 * Stand-in for the reliable-datagram library's delivery modes: a raw datagram outside the
 * transport, an unreliable one that passes straight through, and a reliable one that is acked and
 * resent.
 */
package com.smartfoxserver.bitswarm.rdp;

public enum TxpMode
{
	RAW_UDP,
	UNRELIABLE,
	RELIABLE
}

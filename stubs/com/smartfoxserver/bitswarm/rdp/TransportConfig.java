/*
 * Stand-in for the reliable-datagram library's settings: how often an unacked reliable datagram
 * is resent, how many resends are made before the error callback runs, and the pool that delivers
 * incoming data.
 */
package com.smartfoxserver.bitswarm.rdp;

import java.util.concurrent.ExecutorService;

public class TransportConfig
{
	public int resendIntervalMs = 300;
	public int maxResends = 5;
	public ExecutorService threadPool;

	@Override
	public String toString()
	{
		return String.format("TransportConfig{resendIntervalMs=%d, maxResends=%d}", resendIntervalMs, maxResends);
	}
}

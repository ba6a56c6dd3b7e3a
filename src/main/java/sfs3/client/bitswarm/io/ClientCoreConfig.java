/*
 * What SmartFox hands to the transport in init: the pools it runs on and the message handler.
 */
package sfs3.client.bitswarm.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class ClientCoreConfig
{
	public ExecutorService threadPool;
	public ScheduledExecutorService scheduler;
	public SFSIOHandler ioHandler;
}

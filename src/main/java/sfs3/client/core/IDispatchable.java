/*
 * An object that raises events through its own EventDispatcher.
 */
package sfs3.client.core;

public interface IDispatchable
{
	EventDispatcher getDispatcher();
}

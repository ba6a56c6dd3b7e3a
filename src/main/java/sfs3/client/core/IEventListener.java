/*
 * Receives the events of one type that an EventDispatcher hands on; usually a method reference.
 */
package sfs3.client.core;

@FunctionalInterface
public interface IEventListener
{
	void dispatch(ApiEvent event);
}

/*
 * Keeps the listeners of an object by event type and calls every listener of an event's type on
 * the dispatching thread, in the order they were added. A listener that throws is logged and the
 * others still run.
 */
package sfs3.client.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDispatcher
{
	private final Logger log = LoggerFactory.getLogger(EventDispatcher.class);
	private final Object target;
	private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();

	public EventDispatcher(Object target)
	{
		this.target = target;
	}

	public void addEventListener(String type, IEventListener listener)
	{
		listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void removeEventListener(String type, IEventListener listener)
	{
		List<IEventListener> list = listeners.get(type);

		if (list != null)
			list.remove(listener);
	}

	public void removeAll()
	{
		listeners.clear();
	}

	public void dispatchEvent(ApiEvent event)
	{
		List<IEventListener> list = listeners.get(event.getType());

		if (list == null)
			return;

		for (IEventListener listener : list)
		{
			try
			{
				listener.dispatch(event);
			}
			catch (Exception e)
			{
				log.warn("Listener of '{}' on {} failed", event.getType(), target.getClass().getSimpleName(), e);
			}
		}
	}
}

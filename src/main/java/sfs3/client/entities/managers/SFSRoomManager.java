/*
 * Holds the rooms of one SmartFox instance; SmartFox replaces it with a new, empty one when its
 * state is reset.
 */
package sfs3.client.entities.managers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs3.client.ISmartFox;
import sfs3.client.entities.Room;

public class SFSRoomManager implements IRoomManager
{
	private final ISmartFox sfs;
	private final List<Room> joinedRooms = new CopyOnWriteArrayList<>();

	public SFSRoomManager(ISmartFox sfs)
	{
		this.sfs = sfs;
	}

	@Override
	public List<Room> getJoinedRooms()
	{
		return List.copyOf(joinedRooms);
	}
}

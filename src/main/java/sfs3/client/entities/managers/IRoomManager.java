/*
 * The client's knowledge of the rooms, among them the ones it has joined.
 */
package sfs3.client.entities.managers;

import java.util.List;

import sfs3.client.entities.Room;

public interface IRoomManager
{
	List<Room> getJoinedRooms();
}

/*
 * Settings of a game room.
 */
package sfs3.client.requests.game;

import sfs3.client.requests.RoomSettings;

public class SFSGameSettings extends RoomSettings
{
	public SFSGameSettings(String name)
	{
		super(name);
	}
}

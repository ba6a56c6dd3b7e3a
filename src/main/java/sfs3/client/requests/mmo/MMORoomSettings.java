/*
 * Settings of an MMO room.
 */
package sfs3.client.requests.mmo;

import sfs3.client.requests.RoomSettings;

public class MMORoomSettings extends RoomSettings
{
	public MMORoomSettings(String name)
	{
		super(name);
	}
}

/*
 * A room known to the client, identified by the id the server gave it and its name.
 */
package sfs3.client.entities;

public class Room
{
	private final int id;
	private final String name;

	public Room(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return "Room[" + id + ", " + name + "]";
	}
}

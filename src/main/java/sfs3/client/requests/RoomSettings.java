/*
 * The settings of a room to create: its name, group, password and maximum number of users.
 */
package sfs3.client.requests;

public class RoomSettings
{
	private final String name;
	private String groupId = "default";
	private String password;
	private int maxUsers = 10;

	public RoomSettings(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public int getMaxUsers()
	{
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers)
	{
		this.maxUsers = maxUsers;
	}
}

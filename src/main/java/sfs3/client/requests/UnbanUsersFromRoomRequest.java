/*
 * Builds a request to lift bans on up to ten user names in one Room, with an optional message. The
 * single-name constructors wrap the name in a one-element list and delegate to the batch
 * constructor. validate reports all problems at once, and execute assumes it passed when it writes
 * the names, the Room id and any non-empty message.
 */
package sfs3.client.requests;

import com.smartfoxserver.exceptions.SFSException;

import java.util.ArrayList;
import java.util.List;

import sfs3.client.ISmartFox;
import sfs3.client.entities.Room;

public class UnbanUsersFromRoomRequest extends BaseRequest
{
	public static final String KEY_USERS = "u";
	public static final String KEY_ROOM = "r";
	public static final String KEY_MESSAGE = "m";
	
	private static final int MAX_USERS_PER_REQ = 10;
	
	private final List<String> userNames;
	private final Room theRoom;
	private final String message;
	
	
	/**
	 * Make a single User unban request
	 * 
	 * @param userName the User to unban
	 * @param room the Room to unban the User from
	 */
	public UnbanUsersFromRoomRequest(String userName, Room room)
	{
		// A null name becomes a null list rather than a list holding null, so validate reports it
		// as no users provided.
		this(userName != null ? List.of(userName) : null, room, null);
	}
	
	
	/**
	 * Make a single User unban request with a message
	 * 
	 * @param userName the User to unban
	 * @param room the Room to unban the User from
	 * @param message the unban message
	 */
	public UnbanUsersFromRoomRequest(String userName, Room room, String message)
	{
		this(userName != null ? List.of(userName) : null, room, message);
	}
	
	
	/**
	 * Build batch unban request
	 * 
	 * @param userNames the Users to unban
	 * @param room the Room to unban the Users from
	 * @param message the unban message
	 */
	public UnbanUsersFromRoomRequest(List<String> userNames, Room room, String message)
	{
		super(34);

		this.userNames = userNames;
		this.theRoom = room;
		this.message = message;
	}
	
	
	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		List<String> errors = new ArrayList<>();
		
		// Check User
		if(userNames == null || userNames.isEmpty())
			errors.add("No User(s) provided");
		else if(userNames.size() > MAX_USERS_PER_REQ)
			errors.add("Max # of Users per request execeeded: " + userNames.size() + ", limit is: " + MAX_USERS_PER_REQ);
		
		// Check Room
		if(theRoom == null)
			errors.add("A non-null Room reference must be provided");
		
		if(!errors.isEmpty())
			throw new SFSValidationException("UnbanUsersFromRoom request error", errors);
	}
	
	
	
	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		sfso.putShortStringArray(KEY_USERS, userNames);
		// Relies on validate having rejected a null Room.
		sfso.putInt(KEY_ROOM, theRoom.getId());
		
		// A null or empty message is left out of the payload entirely.
		if(message != null && !message.isEmpty())	
			sfso.putString(KEY_MESSAGE, message);
		
	}
}

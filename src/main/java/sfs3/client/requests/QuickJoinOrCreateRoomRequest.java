/*
 * Builds a request to quick-join a Room matching an expression within the given Groups, or to
 * create a standard Room from the supplied settings when no match exists. validate gathers every
 * problem into one list and hands settings checks to an embedded CreateRoomRequest. execute runs
 * that embedded request first, then nests its payload beside the expression, the group names and
 * an optional Room id to leave. validate must pass before execute, which reads the expression and
 * groups without null checks.
 */
package sfs3.client.requests;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.exceptions.SFSException;

import java.util.ArrayList;
import java.util.List;

import sfs3.client.ISmartFox;
import sfs3.client.entities.Room;
import sfs3.client.entities.match.MatchExpression;
import sfs3.client.requests.game.SFSGameSettings;
import sfs3.client.requests.mmo.MMORoomSettings;

public class QuickJoinOrCreateRoomRequest extends BaseRequest
{
	public static final String KEY_MATCH_EXPRESSION = "me";
	public static final String KEY_GROUP_LIST = "gl";
	public static final String KEY_ROOM_SETTINGS = "rs";
	public static final String KEY_ROOM_TO_LEAVE = "tl";
	
	private final MatchExpression exp;
	private final List<String> groupList;
	private final RoomSettings settings;
	private final Room roomToLeave;
	private final CreateRoomRequest createRoomRequest;

	public QuickJoinOrCreateRoomRequest(MatchExpression exp, List<String> groupList, RoomSettings settings)
	{
		this(exp, groupList, settings, null);
	}
	
	public QuickJoinOrCreateRoomRequest(MatchExpression exp, List<String> groupList, RoomSettings settings, Room roomToLeave)
	{
		super(31);
		this.exp = exp;
		this.groupList = groupList;
		this.settings = settings;
		this.roomToLeave = roomToLeave;
		// Built even when settings is null, so validate and execute share one embedded request;
		// validate reports null settings before this object is ever checked.
		this.createRoomRequest = new CreateRoomRequest(settings, false, null);
	}
	
	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		List<String> errors = new ArrayList<>();
	
		if (exp == null)
			errors.add("Missing MatchExpression parameter");
		
		if (groupList == null)
			errors.add("List of groups to search is null");

		else if (groupList.isEmpty())
			errors.add("Empty list of groups to search");
		
		if (settings != null)
		{
			// MMO and game settings are rejected here without running the delegated check, so only
			// plain RoomSettings have the embedded request's messages merged into this list.
			if (settings instanceof MMORoomSettings || settings instanceof SFSGameSettings)
				errors.add("Only standard Rooms can be dynamically created when no match is found");
			else
				try { createRoomRequest.validate(sfs); } catch(SFSValidationException e) { errors.addAll(e.getErrors()); }
		}
		else
			errors.add("No Room settings provided");
		
		if (!errors.isEmpty())
			throw new SFSValidationException("QuickJoinOrCreateRoom request error", errors);
		
	}
	
	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		// Must run before getContent is read, since the embedded request fills its payload during
		// execute.
		createRoomRequest.execute(sfs);
		
		ISFSObject roomSettingsObject = (ISFSObject) createRoomRequest.getRequest().getContent();
		sfso.putSFSArray(KEY_MATCH_EXPRESSION, exp.toSFSArray());
		sfso.putShortStringArray(KEY_GROUP_LIST, groupList);
		sfso.putSFSObject(KEY_ROOM_SETTINGS, roomSettingsObject);
		
		if (roomToLeave != null)
			sfso.putInt(KEY_ROOM_TO_LEAVE, roomToLeave.getId());
	}
}

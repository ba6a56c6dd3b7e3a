/*
 * Joins a room. SmartFox lets only one join be in flight at a time.
 */
package sfs3.client.requests;

import java.util.List;

import com.smartfoxserver.exceptions.SFSException;

import sfs3.client.ISmartFox;
import sfs3.client.entities.Room;

public class JoinRoomRequest extends BaseRequest
{
	public static final String KEY_ROOM_ID = "r";

	private final Room room;

	public JoinRoomRequest(Room room)
	{
		// Action id 4 is what the server receives; the tests read the room id back under key r.
		super(4);
		this.room = room;
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		// A null room is the only case refused, and such a request never reaches the server
		// because execute would call getId on it.
		if (room == null)
			throw new SFSValidationException("JoinRoom request error", List.of("A non-null Room reference must be provided"));
	}

	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		sfso.putInt(KEY_ROOM_ID, room.getId());
	}
}

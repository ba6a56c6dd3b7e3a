/*
 * Creates a room from its settings, optionally joining it and leaving another room. validate lists
 * every setting that is missing or out of range; execute puts the settings into the payload.
 */
package sfs3.client.requests;

import java.util.ArrayList;
import java.util.List;

import com.smartfoxserver.exceptions.SFSException;

import sfs3.client.ISmartFox;
import sfs3.client.entities.Room;

public class CreateRoomRequest extends BaseRequest
{
	/**
	 * Short payload keys the server reads; name, group, maxUsers and autojoin are always written,
	 * while password and room-to-leave are written only when present.
	 */
	public static final String KEY_NAME = "n";
	public static final String KEY_GROUP_ID = "g";
	public static final String KEY_PASSWORD = "p";
	public static final String KEY_MAX_USERS = "mu";
	public static final String KEY_AUTOJOIN = "aj";
	public static final String KEY_ROOM_TO_LEAVE = "rl";

	private final RoomSettings settings;
	private final boolean autoJoin;
	private final Room roomToLeave;

	/**
	 * roomToLeave may be null, which just leaves its key out; settings is dereferenced by execute
	 * without a check, so validate has to pass first.
	 */
	public CreateRoomRequest(RoomSettings settings, boolean autoJoin, Room roomToLeave)
	{
		super(6);
		this.settings = settings;
		this.autoJoin = autoJoin;
		this.roomToLeave = roomToLeave;
	}

	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException
	{
		// Errors accumulate rather than failing on the first, so settings with an empty name and
		// maxUsers 0 give two messages in one exception.
		List<String> errors = new ArrayList<>();

		if (settings == null)
			errors.add("No Room settings provided");
		else
		{
			if (settings.getName() == null || settings.getName().isEmpty())
				errors.add("Missing Room name");

			if (settings.getGroupId() == null || settings.getGroupId().isEmpty())
				errors.add("Missing Room group");

			if (settings.getMaxUsers() <= 0)
				errors.add("maxUsers must be greater than 0");
		}

		if (!errors.isEmpty())
			throw new SFSValidationException("CreateRoom request error", errors);
	}

	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		sfso.putString(KEY_NAME, settings.getName());
		sfso.putString(KEY_GROUP_ID, settings.getGroupId());
		// maxUsers travels as a short.
		sfso.putShort(KEY_MAX_USERS, (short) settings.getMaxUsers());
		sfso.putBool(KEY_AUTOJOIN, autoJoin);

		// A null password leaves the key out instead of sending an empty value.
		if (settings.getPassword() != null)
			sfso.putString(KEY_PASSWORD, settings.getPassword());

		if (roomToLeave != null)
			sfso.putInt(KEY_ROOM_TO_LEAVE, roomToLeave.getId());
	}
}

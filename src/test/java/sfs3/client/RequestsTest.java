/*
 * Sends requests through a connected client and reads their payloads as the server gets them, or
 * checks that validate lists every error and nothing is sent. A one second wait that returns null
 * is how a test shows a message never arrived.
 */
package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import sfs3.client.entities.Room;
import sfs3.client.entities.match.MatchExpression;
import sfs3.client.requests.JoinRoomRequest;
import sfs3.client.requests.QuickJoinOrCreateRoomRequest;
import sfs3.client.requests.RoomSettings;
import sfs3.client.requests.SFSValidationException;
import sfs3.client.requests.UnbanUsersFromRoomRequest;
import sfs3.client.requests.mmo.MMORoomSettings;

class RequestsTest extends ClientTestBase
{
	private final MatchExpression exp = new MatchExpression("level", ">=", 5);
	private final Room lobby = new Room(9, "Lobby");

	@Test
	void quickJoinSendsExpressionGroupsSettingsAndRoomToLeave() throws Exception
	{
		connectedClient().send(new QuickJoinOrCreateRoomRequest(exp, List.of("a", "b"), new RoomSettings("Arena")));
		var p = received(31);
		// The match expression travels as an array of its three parts, and with no room to leave
		// the tl key is absent.
		assertEquals(List.of("level", ">=", 5), List.of(p.getSFSArray("me").getElementAt(0), p.getSFSArray("me").getElementAt(1), p.getSFSArray("me").getElementAt(2)));
		assertEquals(List.of("a", "b"), p.getShortStringArray("gl"));
		assertEquals("Arena", p.getSFSObject("rs").getString("n"));
		assertNull(p.getInt("tl"));

		sfs.send(new QuickJoinOrCreateRoomRequest(exp, List.of("a"), new RoomSettings("Arena"), lobby));
		assertEquals(9, received(31).getInt("tl"));
	}

	@Test
	void invalidQuickJoinIsNotSent() throws Exception
	{
		// An empty group list and MMO settings both fail validate, so neither quick join reaches
		// the server.
		connectedClient().send(new QuickJoinOrCreateRoomRequest(exp, Collections.emptyList(), new RoomSettings("Arena")));
		sfs.send(new QuickJoinOrCreateRoomRequest(exp, List.of("a"), new MMORoomSettings("World")));
		assertNull(received(31, 1000));
	}

	@Test
	void quickJoinValidationListsEveryError()
	{
		var plain = new RoomSettings("");
		plain.setMaxUsers(0);
		// validate is called with a null client; the expected list shows the errors in check
		// order: expression, groups, then the room settings.
		var e = assertThrows(SFSValidationException.class, () -> new QuickJoinOrCreateRoomRequest(null, null, plain).validate(null));
		assertEquals(List.of("Missing MatchExpression parameter", "List of groups to search is null", "Missing Room name", "maxUsers must be greater than 0"), e.getErrors());

		e = assertThrows(SFSValidationException.class, () -> new QuickJoinOrCreateRoomRequest(exp, List.of(), new MMORoomSettings("W")).validate(null));
		// An empty list has its own message, distinct from a null one, and only plain RoomSettings
		// may describe the room created when nothing matches.
		assertEquals(List.of("Empty list of groups to search", "Only standard Rooms can be dynamically created when no match is found"), e.getErrors());
	}

	@Test
	void unbanSendsNamesRoomAndMessage() throws Exception
	{
		connectedClient().send(new UnbanUsersFromRoomRequest("Bob", lobby));
		var p = received(34);
		assertEquals(List.of("Bob"), p.getShortStringArray("u"));
		assertNull(p.getString("m"));

		sfs.send(new UnbanUsersFromRoomRequest(List.of("Ann", "Cid"), lobby, "Welcome back"));
		p = received(34);
		assertEquals(List.of("Ann", "Cid"), p.getShortStringArray("u"));
		assertEquals(9, p.getInt("r"));
		assertEquals("Welcome back", p.getString("m"));
	}

	@Test
	void unbanValidation() throws Exception
	{
		// Eleven names exceed the limit of 10 given in the error text.
		var eleven = Collections.nCopies(11, "Bob");
		var e = assertThrows(SFSValidationException.class, () -> new UnbanUsersFromRoomRequest(eleven, null, null).validate(null));
		assertEquals(List.of("Max # of Users per request execeeded: 11, limit is: 10", "A non-null Room reference must be provided"), e.getErrors());

		connectedClient().send(new UnbanUsersFromRoomRequest(eleven, lobby, null));
		// A single null name is refused as well, though its error text is not checked here.
		sfs.send(new UnbanUsersFromRoomRequest((String) null, lobby));
		assertNull(received(34, 1000));
	}

	@Test
	void secondJoinWhileOneIsInFlightIsRefused() throws Exception
	{
		// The null-room join fails validate and does not count as in flight; the lobby join goes
		// out, and the next is refused until setJoining(false) clears the flag.
		connectedClient().send(new JoinRoomRequest(null));
		sfs.send(new JoinRoomRequest(lobby));
		sfs.send(new JoinRoomRequest(new Room(2, "Other")));
		assertEquals(9, received(4).getInt("r"));
		assertNull(received(4, 1000));

		sfs.setJoining(false);
		sfs.send(new JoinRoomRequest(new Room(2, "Other")));
		assertEquals(2, received(4).getInt("r"));
	}

	@Test
	void requestBeforeConnectionIsNotSent() throws Exception
	{
		startServer(settings());
		// Sent before connect, the join is dropped rather than queued, since it never appears
		// after the handshake.
		newClient().send(new JoinRoomRequest(lobby));
		sfs.connect(config());
		await("connection");
		received(0);
		assertNull(received(4, 1000));
	}
}

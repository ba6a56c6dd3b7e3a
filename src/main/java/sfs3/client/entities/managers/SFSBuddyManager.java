/*
 * Holds the buddies of one SmartFox instance; SmartFox replaces it with a new, empty one when its state
 * is reset.
 */
package sfs3.client.entities.managers;

import sfs3.client.ISmartFox;

public class SFSBuddyManager implements IBuddyManager
{
	private final ISmartFox sfs;

	public SFSBuddyManager(ISmartFox sfs)
	{
		this.sfs = sfs;
	}
}

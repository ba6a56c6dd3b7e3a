/*
 * Holds the users of one SmartFox instance; SmartFox replaces it with a new, empty one when its state
 * is reset.
 */
package sfs3.client.entities.managers;

import sfs3.client.ISmartFox;

public class SFSGlobalUserManager implements IUserManager
{
	private final ISmartFox sfs;

	public SFSGlobalUserManager(ISmartFox sfs)
	{
		this.sfs = sfs;
	}
}

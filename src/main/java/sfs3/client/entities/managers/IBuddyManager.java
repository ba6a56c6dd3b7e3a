/*
 * The client's buddy list.
 */
package sfs3.client.entities.managers;

public interface IBuddyManager
{
}

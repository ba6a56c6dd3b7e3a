/*
 * The client's knowledge of the users it has met.
 */
package sfs3.client.entities.managers;

public interface IUserManager
{
}

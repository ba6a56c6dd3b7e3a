/*
 * The client API version: major, minor and sub numbers and a release label. toString gives
 * "3.2.0 RC" for display, canonical gives "3.2.0" for the handshake.
 */
package sfs3.client.util;

public final class ApiVersion
{
	private final int major;
	private final int minor;
	private final int sub;
	private final String release;

	public ApiVersion(int major, int minor, int sub, String release)
	{
		this.major = major;
		this.minor = minor;
		this.sub = sub;
		this.release = release;
	}

	public String canonical()
	{
		return major + "." + minor + "." + sub;
	}

	@Override
	public String toString()
	{
		return release == null || release.isEmpty() ? canonical() : canonical() + " " + release;
	}
}

/*
 * Sends the UDP initialization handshake with the user id, an init counter and a 16-byte tag. The
 * tag AES-encrypts those same values under a key read from the client's UDP token, so the token
 * must be available before execute. Any failure while building the payload, such as a malformed
 * key, surfaces as an SFSException.
 */
package sfs3.client.requests;

import com.smartfoxserver.exceptions.SFSException;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sfs3.client.ISmartFox;

public class UdpInitRequest extends BaseRequest
{
	private static final byte[] UDP_INIT_TAG_LABEL = { 'U', 'D', 'P', 'i' };
	
	public static final String KEY_HANDSHAKE = "h";
	public static final String KEY_RDP_CFG = "rc";
	public static final String KEY_USER = "u";
	public static final String KEY_N = "n";
	public static final String KEY_TAG = "t";

	public static final String KEY_MAX_IDLE_SECS = "ms";
	public static final String KEY_UDP_KEEPALIVE = "uk";
	
	private final int uID;
	private final long totInitCount;
	

	public UdpInitRequest(int uID, long totInitCount)
	{
		super(32);
		this.uID = uID;
		this.totInitCount = totInitCount;
		useMagicByte(true);
	}

	
	@Override
	public void validate(ISmartFox sfs) throws SFSValidationException {
		// nothing to do
	}
	
	
	@Override
	public void execute(ISmartFox sfs) throws SFSException
	{
		try
		{
			sfso.putByte(KEY_HANDSHAKE, (byte) 1);
			sfso.putInt(KEY_USER, uID);
			sfso.putLong(KEY_N, totInitCount);
			sfso.putByteArray(KEY_TAG, getUdpInitTag(sfs.getUdpToken(), uID, totInitCount));
		}
		catch (Exception e)
		{
			throw new SFSException(e);
		}
	}
	
	
	private byte[] getUdpInitTag(String udpToken, int uid, long initCount) throws GeneralSecurityException {
		// The hex text must decode to 16, 24 or 32 bytes for AES; for example, 32 hex characters
		// give a 128-bit key, and other lengths make init throw.
		final byte[] key = HexFormat.of().parseHex(udpToken);
		// Fills exactly one AES block: 4 label bytes, 4 for the int uid and 8 for the long count.
		final var pt = ByteBuffer.allocate(16).put(UDP_INIT_TAG_LABEL).putInt(uid).putLong(initCount).array();
		final var cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), 
				new IvParameterSpec(new byte[16])); // Init Vector is always an all-zeroes IV
		// PKCS5 padding on a full 16-byte input adds a whole padding block, giving 32 bytes; only
		// the first 16, the cipher of the plaintext block, are kept.
		return Arrays.copyOf(cipher.doFinal(pt), 16);
	}
	
}

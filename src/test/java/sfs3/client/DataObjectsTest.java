package sfs3.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import sfs3.client.entities.match.MatchExpression;

class DataObjectsTest
{
	@Test
	void everyTypeSurvivesTheBinaryForm()
	{
		ISFSObject inner = new SFSObject();
		inner.putShort("s", (short) -3);
		ISFSObject o = new SFSObject();
		o.putBool("b", true);
		o.putByte("y", (byte) -1);
		o.putInt("i", 123456);
		o.putLong("l", 1L << 40);
		o.putString("str", "héllo");
		o.putShortString("ss", "tk");
		o.putByteArray("ba", new byte[] { 1, 2, 3 });
		o.putStringArray("sa", List.of("x", "y"));
		o.putSFSArray("arr", new MatchExpression("rank", "==", 2.5).toSFSArray());
		o.putSFSObject("o", inner);

		ISFSObject r = SFSObject.newFromBinaryData(o.toBinary());
		assertEquals(true, r.getBool("b"));
		assertEquals((byte) -1, r.getByte("y"));
		assertEquals(123456, r.getInt("i"));
		assertEquals(1L << 40, r.getLong("l"));
		assertEquals("héllo", r.getString("str"));
		assertEquals("tk", r.getShortString("ss"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, r.getByteArray("ba"));
		assertEquals(List.of("x", "y"), r.getStringArray("sa"));
		assertEquals(2.5, r.getSFSArray("arr").getElementAt(2));
		assertEquals((short) -3, r.getSFSObject("o").getShort("s"));
	}

	@Test
	void missingKeyIsNullAndWrongTypeThrows()
	{
		ISFSObject o = new SFSObject();
		o.putInt("ct", 1);
		assertNull(o.getShort("ec"));
		assertThrows(ClassCastException.class, () -> o.getBool("ct"));
	}
}

/*
 * Checks SocketData alone: flag, JSON and numbered binary parts survive toBytes then fromBytes,
 * and fromBytes throws InvalidClassException on a gzip'd serialized object of another class.
 */
package com.norsarex.net.socket.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * SocketData on its own.
 */
public class SocketDataTest
{
	@Test
	public void bytesRoundTripKeepsEveryPart() throws Exception
	{
		SocketData data = new SocketData("flag", "{\"a\":1}");
		// The index is 0 before any part is set; each nextBinaryIndex call advances it, which
		// places the two parts at 1 and 2.
		assertEquals(0, data.currentBinaryIndex());
		data.setBinary(data.nextBinaryIndex(), new byte[] {1, 2});
		data.setBinary(data.nextBinaryIndex(), new byte[] {3});
		assertEquals(2, data.currentBinaryIndex());

		SocketData copy = SocketData.fromBytes(data.toBytes());
		assertEquals("flag", copy.getFlag());
		assertEquals("{\"a\":1}", copy.getJson());
		assertArrayEquals(new byte[] {1, 2}, copy.getBinary(1));
		assertArrayEquals(new byte[] {3}, copy.getBinary(2));
		assertEquals(2, copy.currentBinaryIndex());
	}

	@Test
	public void bytesOfAnotherClassAreNotRead() throws Exception
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		// Java serialization inside gzip, so the stream is well formed and only the class it holds
		// differs from SocketData.
		ObjectOutputStream objectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
		objectOut.writeObject(new Date());
		// Closing writes the gzip trailer before the bytes are taken.
		objectOut.close();
		assertThrows(InvalidClassException.class, () -> SocketData.fromBytes(bytesOut.toByteArray()));
	}
}

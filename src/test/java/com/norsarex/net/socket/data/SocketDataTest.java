package com.norsarex.net.socket.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
}

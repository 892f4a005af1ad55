/*
 * Runs TestClass.main with System.out replaced by a stream that queues each println(String) line.
 * It then polls until "client->128" appears, and fails if any single wait passes 10 seconds.
 */
package com.norsarex.net.socket.data;

import static org.junit.Assert.assertNotNull;

import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The demo, started as the program starts it, on its own port 8888.
 */
public class TestClassTest
{
	/**
	 * Its counter reaches 128 on System.out.
	 */
	@Test
	public void counterReaches128() throws Exception
	{
		PrintStream original = System.out;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// Only println(String) is captured; other print methods still reach the real output. The
		// finally block restores System.out even when the assertion fails.
		System.setOut(new PrintStream(original)
		{
			@Override
			public void println(String line)
			{
				lines.add(line);
			}
		});
		try
		{
			TestClass.main(new String[0]);
			String line;
			do
			{
				line = lines.poll(10, TimeUnit.SECONDS);
				assertNotNull("the counter stopped before 128", line);
			}
			while(!"client->128".equals(line));
		}
		finally
		{
			System.setOut(original);
		}
	}
}

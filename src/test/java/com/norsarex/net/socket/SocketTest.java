package com.norsarex.net.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norsarex.net.socket.client.SocketClient;
import com.norsarex.net.socket.data.SocketData;
import com.norsarex.net.socket.listener.ICloseListener;
import com.norsarex.net.socket.listener.IConnectListener;
import com.norsarex.net.socket.listener.IMessageListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A real SocketServer and SocketClient over 127.0.0.1, joined as a caller joins them.
 */
public class SocketTest
{
	/**
	 * Listener of one side that records every callback in a queue.
	 */
	static class Recorder implements IConnectListener, IMessageListener, ICloseListener
	{
		/**
		 * What each callback received, in order
		 */
		final BlockingQueue<Socket> connected = new LinkedBlockingQueue<Socket>();
		final BlockingQueue<SocketConnection> ready = new LinkedBlockingQueue<SocketConnection>();
		final BlockingQueue<SocketData> messages = new LinkedBlockingQueue<SocketData>();
		final BlockingQueue<Socket> closed = new LinkedBlockingQueue<Socket>();

		/**
		 * Whether each message is sent back on its connection
		 */
		boolean echo = false;

		public IMessageListener onConnect(Socket client)
		{
			connected.add(client);
			return this;
		}

		public void onReady(SocketConnection connection)
		{
			ready.add(connection);
		}

		public void onMessage(SocketConnection connection, SocketData data)
		{
			if("throw".equals(data.getFlag()))
				throw new IllegalStateException("listener fails on purpose");

			messages.add(data);
			if(echo)
			{
				try
				{
					connection.sendMessage(data);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			}
		}

		public void onClose(Socket client)
		{
			closed.add(client);
		}
	}

	/**
	 * Both sides' listeners, the server on a free port and the client's connection
	 */
	private Recorder serverSide = new Recorder();
	private Recorder clientSide = new Recorder();
	private int port;
	private SocketServer server;
	private SocketConnection clientConn;

	@Before
	public void startServer() throws IOException
	{
		port = freePort();
		server = new SocketServer(port, serverSide, serverSide);
		server.start();
	}

	@After
	public void stop() throws IOException
	{
		if(clientConn != null)
			clientConn.close();
		server.close();
	}

	/**
	 * @return a port nothing listens on
	 */
	private static int freePort() throws IOException
	{
		ServerSocket probe = new ServerSocket(0);
		probe.close();
		return probe.getLocalPort();
	}

	/**
	 * Waits a few seconds at most for the next item.
	 */
	private static <T> T take(BlockingQueue<T> queue) throws InterruptedException
	{
		T item = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing arrived within 5 s", item);
		return item;
	}

	/**
	 * Starts a client on the test server.
	 */
	private SocketConnection connect() throws IOException
	{
		return new SocketClient("127.0.0.1", port, clientSide, clientSide).start();
	}

	/**
	 * Both sides' connect listeners run, and the server keeps the connection by IP.
	 */
	@Test
	public void serverAndClientMeet() throws Exception
	{
		clientConn = connect();
		assertNotNull(clientConn);
		assertSame(clientConn.getSocketInfo(), take(clientSide.connected));
		assertSame(clientConn, take(clientSide.ready));

		Socket accepted = take(serverSide.connected);
		SocketConnection serverConn = take(serverSide.ready);
		assertSame(accepted, serverConn.getSocketInfo());
		assertSame(serverConn, server.getConnection("127.0.0.1"));
		assertTrue(server.getConnections().contains(serverConn));
	}

	/**
	 * Consecutive frames of several fragments arrive whole, and the reply comes back.
	 */
	@Test
	public void messagesTravelBothWaysInOrder() throws Exception
	{
		serverSide.echo = true;
		clientConn = connect();
		byte[] bytes = new byte[5000]; // random, so the gzip'd frame still spans several fragments
		new Random(1).nextBytes(bytes);
		for(int i = 0; i < 2; i++)
		{
			SocketData data = new SocketData("flag" + i, "{\"n\":" + i + "}");
			data.setBinary(data.nextBinaryIndex(), bytes);
			clientConn.sendMessage(data);
		}

		for(int i = 0; i < 2; i++)
		{
			for(Recorder side : new Recorder[] {serverSide, clientSide})
			{
				SocketData got = take(side.messages);
				assertEquals("flag" + i, got.getFlag());
				assertEquals("{\"n\":" + i + "}", got.getJson());
				assertArrayEquals(bytes, got.getBinary(1));
			}
		}
	}

	/**
	 * Closing calls both close listeners and drops the connection; a closed server refuses clients.
	 */
	@Test
	public void closingNotifiesBothSidesAndServerCloseStopsAccepting() throws Exception
	{
		clientConn = connect();
		Socket accepted = take(serverSide.connected);
		SocketConnection serverConn = take(serverSide.ready);
		accepted.getInetAddress().getHostName(); // a caller may look up the client's name
		Iterator<SocketConnection> listed = server.getConnections().iterator();

		clientConn.close();
		assertSame(accepted, take(serverSide.closed));
		assertSame(clientConn.getSocketInfo(), take(clientSide.closed));
		assertNull(server.getConnection("127.0.0.1"));
		assertSame("a listing taken before the close stays readable", serverConn, listed.next());

		server.close();
		server.join(5000); // the listening socket is released once the accept loop has left
		assertFalse(server.isAlive());
		assertNull("start() to a port nothing listens on", connect());
	}

	/**
	 * A second client from the same IP takes the entry, and the first one closing leaves it there.
	 */
	@Test
	public void replacedConnectionClosingKeepsTheNewOne() throws Exception
	{
		clientConn = connect();
		take(serverSide.ready);
		SocketConnection second = connect();
		SocketConnection newer = take(serverSide.ready);

		clientConn.close();
		take(serverSide.closed);
		assertSame(newer, server.getConnection("127.0.0.1"));
		second.close();
	}

	/**
	 * A peer that announces a frame longer than it sends and then leaves is closed like any other.
	 */
	@Test
	public void announcedFrameThatNeverComesClosesTheConnection() throws Exception
	{
		Socket peer = new Socket("127.0.0.1", port);
		peer.getOutputStream().write(new byte[] {-1, -1, -1, 127, 1, 2, 3}); // length Integer.MAX_VALUE
		peer.close();
		assertTrue(take(serverSide.closed).isClosed());
	}

	/**
	 * A message listener that throws does not end the connection.
	 */
	@Test
	public void failingListenerLeavesConnectionWorking() throws Exception
	{
		clientConn = connect();
		clientConn.sendMessage(new SocketData("throw"));
		clientConn.sendMessage(new SocketData("after"));
		assertEquals("after", take(serverSide.messages).getFlag());
	}

	/**
	 * Missing socket or listeners are refused.
	 */
	@Test
	public void nullArgumentsAreRefused()
	{
		final Recorder listener = new Recorder();
		assertThrows(RuntimeException.class, () -> new SocketServer(0, null, listener));
		assertThrows(RuntimeException.class, () -> new SocketServer(0, listener, null));
		assertThrows(RuntimeException.class, () -> new SocketConnection(null, listener, listener));
		assertThrows(RuntimeException.class, () -> new SocketConnection(new Socket(), null, listener));
		assertThrows(RuntimeException.class, () -> new SocketConnection(new Socket(), listener, null));
	}
}

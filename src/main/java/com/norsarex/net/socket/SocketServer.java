/*
 * Accepts TCP connections on a port in its own thread and wraps each one in a SocketConnection
 * whose message listener comes from the connect listener. Live connections are kept in a map keyed
 * by SocketUtils.getIp, guarded by the map's own monitor. An internal close listener removes a
 * connection from the map before passing the socket to the caller's close listener. The
 * constructor binds the port, start() begins accepting, and close() ends the accept loop.
 */
package com.norsarex.net.socket;

import com.norsarex.net.socket.listener.ICloseListener;
import com.norsarex.net.socket.listener.IConnectListener;
import com.norsarex.net.socket.util.SocketUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Socket服务器端抽象
 */
public class SocketServer extends Thread
{
	/**
	 * 是否退出
	 */
	private Boolean quit = false;
	
	/**
	 * socket服务器实例
	 */
	private ServerSocket server = null;
	
	/**
	 * socket连接监听器
	 */
	private IConnectListener connecListener = null;
	
	/**
	 * socket关闭监听器
	 */
	private ICloseListener closeListener = null;
	
	/**
	 * 服务器内部的socket关闭监听器,移除连接后转交给closeListener
	 */
	private ICloseListener closeListener4Server = null;
	
	/**
	 * 连接集合,使用IP作为索引
	 */
	private Map<String,SocketConnection> conns = new HashMap<String,SocketConnection>();
	
	/**
	 * 日志工具
	 */
	Logger logger = Logger.getLogger(getClass());
	
	/**
	 * 构造新实例
	 * @param serverPort
	 * @param socketConnecListener
	 * @param socketCloseListener
	 * @throws IOException
	 */
	public SocketServer(int serverPort,IConnectListener socketConnecListener , ICloseListener socketCloseListener) throws IOException
	{
		if(socketConnecListener == null)
			throw new RuntimeException("socket连接监听器不能为空");

		if(socketCloseListener == null)
			throw new RuntimeException("socket关闭监听器不能为空");
		
		this.connecListener = socketConnecListener;
		this.closeListener = socketCloseListener;
		
		// Connections hand their close events to this wrapper rather than to the caller's
		// listener, so the map is cleaned up before the caller is told.
		this.closeListener4Server = new ICloseListener() {
			public void onClose(Socket socket)
			{
				synchronized(conns)
				{
					String ip = SocketUtils.getIp(socket);
					SocketConnection conn = conns.get(ip);
					// If two sockets come from the same key, the second put replaces the first;
					// when the first one then closes, this check leaves the second one in the map.
					if(conn != null && conn.getSocketInfo() == socket) // 同IP的新连接已替换此连接时保留新连接
						conns.remove(ip);
				}
				closeListener.onClose(socket);
			}
		};
		
		// The port is bound here, before run starts, so clients can connect as soon as the
		// constructor returns.
		this.server = new ServerSocket(serverPort);
	}
	
	/**
	 * 构造新实例,使用默认端口8888
	 * @param socketConnecListener
	 * @param socketCloseListener
	 * @throws IOException
	 */
	public SocketServer(IConnectListener socketConnecListener , ICloseListener socketCloseListener) throws IOException
	{
		this(8888,socketConnecListener,socketCloseListener);
	}

	/**
	 * 使用IP获取连接
	 * @param ip
	 * @return
	 */
	public SocketConnection getConnection(String ip)
	{
		synchronized(conns)
		{
			return conns.get(ip);
		}
	}
	
	/**
	 * 获取连接集合的副本
	 * @return
	 */
	public Collection<SocketConnection> getConnections()
	{
		synchronized(conns)
		{
			return new ArrayList<SocketConnection>(conns.values());
		}
	}
	
	/**
	 * 关闭sockt服务
	 */
	public void close()
	{
		try 
		{
			// Closing the server socket makes the blocked accept throw, and run then breaks out of
			// its loop.
			this.quit = true;
			
			if(server != null)
				server.close();
		} 
		catch (IOException e){}
	}
	
	/**
	 * socket服务器侦听
	 */
	public void run()
	{
		Socket socket = null;
		while (!quit)
		{
			try
			{
				socket = server.accept();
			}
			catch (IOException e)
			{
				break;
			}
			
			try
			{
				//实例化connection,加入集合前持锁,使连接的关闭回调在加入之后才移除它
				SocketConnection conn;
				// The connection thread starts inside this block; if it closes at once, its
				// callback waits on conns until the put is done, so the remove is not lost.
				synchronized(conns)
				{
					// If onConnect returns null, the SocketConnection constructor throws, and the
					// catch below logs the failure and closes the socket.
					conn = new SocketConnection(socket,connecListener.onConnect(socket) , closeListener4Server);
					conns.put(SocketUtils.getIp(socket), conn);
				}
				
				// onReady runs on the accept thread, so a slow callback holds up the next accept.
				connecListener.onReady(conn);
			}
			catch(Exception e)
			{
				logger.error("init connect fail!",e);
				
				if(socket!=null)
					try{socket.close();}catch(IOException e1){}
			}
		}

		if(server != null)
		{
			try{server.close();}catch(IOException e){}
		}
	}
}

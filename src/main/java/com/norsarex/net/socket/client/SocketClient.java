/*
 * Opens one outgoing TCP connection and wraps it in a SocketConnection using the message listener
 * from the connect listener. The host is resolved when the object is built; start() connects and
 * then calls onReady.
 */
package com.norsarex.net.socket.client;

import com.norsarex.net.socket.SocketConnection;
import com.norsarex.net.socket.listener.ICloseListener;
import com.norsarex.net.socket.listener.IConnectListener;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * socket客户端抽象
 */
public class SocketClient
{
	/**
	 * 连接实例
	 */
	private Socket socket = null;
	
	/**
	 * 连接地址
	 */
	private String address = null;
	
	/**
	 * 连接端口
	 */
	private int port = 0;
	
	/**
	 * socket连接监听器
	 */
	private IConnectListener connectListener = null;
	
	/**
	 * socket关闭监听器
	 */
	private ICloseListener closeListener = null;
	
	 /**
	  * 日志类对象
	  */
	Logger logger = Logger.getLogger(getClass());
	
	/**
	 * 构造实例
	 * @param host
	 * @param port
	 * @throws UnknownHostException 
	 */
	public SocketClient(String host , int port,IConnectListener connectListener , ICloseListener closeListener) throws UnknownHostException
	{
		// The name is resolved here, so an unknown host fails at construction rather than in
		// start().
		this(InetAddress.getByName(host) , port , connectListener , closeListener);
	}
	
	/**
	 * 构造实例
	 * @param address
	 * @param port
	 */
	public SocketClient(InetAddress address , int port,IConnectListener connectListener , ICloseListener closeListener)
	{
		this.address = address.getHostAddress();
		this.port = port;
		this.connectListener = connectListener;
		this.closeListener = closeListener;
	}
	
	/**
	 * 启动客户端
	 * @return
	 */
	public SocketConnection start()
	{
		try
		{
			// Each call opens a new socket and overwrites the stored one.
			this.socket = new Socket(address, port);
		}
		catch (Exception e)
		{
			logger.error("init fail." , e);
			// Connect failures are logged and turned into a null return, so callers must check for
			// null.
			return null;
		}
		
		// A null message listener from onConnect makes the SocketConnection constructor throw, and
		// that exception leaves start() uncaught.
		SocketConnection conn = new SocketConnection(socket,connectListener.onConnect(socket),closeListener);
		connectListener.onReady(conn);
		
		return conn;
	}
}

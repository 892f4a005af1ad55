package com.norsarex.net.socket.data;

import com.norsarex.net.socket.SocketConnection;
import com.norsarex.net.socket.SocketServer;
import com.norsarex.net.socket.client.SocketClient;
import com.norsarex.net.socket.listener.ICloseListener;
import com.norsarex.net.socket.listener.IConnectListener;
import com.norsarex.net.socket.listener.IMessageListener;
import com.norsarex.net.socket.util.SocketUtils;

import java.io.IOException;
import java.net.Socket;

public class TestClass 
{
	public static void main(String[] args) throws IOException, InterruptedException
	{
		final SocketServer ss = new SocketServer(new IConnectListener()
		{
			public void onReady(final SocketConnection conn)
			{
				final SocketData sd = new SocketData("test");
				// setJson stores 0.toString(), which Integer.parseInt on the receiving side turns
				// back into a number.
				sd.setJson(0);
				
				try {
					conn.sendMessage(sd);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			public IMessageListener onConnect(Socket socket)
			{
				System.out.println("server->new connect->"+SocketUtils.getIp(socket));
				
				return new IMessageListener()
				{
					public void onMessage(SocketConnection conn,SocketData socketData)
					{
						System.out.println("server->"+SocketUtils.getIp(conn.getSocketInfo())+"->"+socketData.getJson());
						
						int number = Integer.parseInt(socketData.getJson());
						if(number < 128)
						{
							number++;
							
							socketData.setJson(number);
							try {
								// The received object is reused: its json is replaced and it is
								// sent back on the same connection.
								conn.sendMessage(socketData);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
			}
		} , new ICloseListener(){
			public void onClose(Socket socket) 
			{
				System.out.println("server->connect closed->"+SocketUtils.getIp(socket));
			}
		});
		
		final SocketClient sc = new SocketClient("127.0.0.1" , 8888 , new IConnectListener(){
			public void onReady(SocketConnection conn){}
			
			public IMessageListener onConnect(Socket socket)
			{
				System.out.println("client->connect to->"+SocketUtils.getIp(socket));
				return new IMessageListener()
				{
					public void onMessage(SocketConnection conn,SocketData socketData)
					{
						System.out.println("client->"+socketData.getJson());
						
						int number = Integer.parseInt(socketData.getJson());
						if(number < 128)
						{
							number++;
							
							socketData.setJson(number);
							try {
								conn.sendMessage(socketData);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				};
			}
		}, new ICloseListener() {
			
			public void onClose(Socket socket) 
			{
				System.out.println("client->connect closed");
			}
		});
		
		// The server socket is already bound by its constructor, so the client connection below is
		// accepted even if accept has not been reached yet.
		ss.start();
		// This is SocketClient's own start, which connects; SocketConnection threads start in
		// their constructors.
		sc.start();
	}
}

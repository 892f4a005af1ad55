/*
 * Carries length-prefixed messages over one socket and runs its own reader thread, started by the
 * constructor, that turns each incoming frame into a SocketData for the message listener. A frame
 * is a 4-byte length, low byte first, followed by that many bytes produced by SocketData.toBytes.
 * sendMessage can be called from any thread and writes one whole frame while holding the stream's
 * monitor. When the read loop ends for any reason, the close listener is called once from the
 * finally block in run.
 */
package com.norsarex.net.socket;

import com.norsarex.net.socket.data.SocketData;
import com.norsarex.net.socket.listener.ICloseListener;
import com.norsarex.net.socket.listener.IMessageListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * socket连接抽象,此对象需要自行生成...
 * 封装对原始字节流的发送,接收操作.
 * 
 * 此类内置线程监听,onMessage的调用也是在此线程中...
 * **注意** : 除sendMessage以外的函数都不响应堵塞
 */
public class SocketConnection extends Thread
{
	/**
	 * 数据包分割的大小 , 单位 byte
	 */
	private final int FRAGMENT_SIZE = 1024;
	
	/**
	 * 退出标志
	 */
	private boolean quit = false;
	
	/**
	 * socket
	 */
	private Socket socket = null;
	
	/**
	 * 消息监听器
	 */
	IMessageListener msgListener = null;
	
	/**
	 * socket关闭监听器
	 */
	ICloseListener closeListener = null;
	
	/**
	 * 日志
	 */
	Logger logger = Logger.getLogger(getClass());
	
	/**
	 * 构造socket实例
	 * 
	 * @param socket
	 * @param msgListener
	 * @param closeListener
	 */
	public SocketConnection(Socket socket , IMessageListener msgListener , ICloseListener closeListener)
	{
		// All three arguments are checked before the thread starts, so the reader thread never
		// runs with a missing listener.
		if(socket == null)
			throw new RuntimeException("socket对象为空");
		
		if(msgListener == null)
			throw new RuntimeException("msgListener对象为空");
		
		if(closeListener == null)
			throw new RuntimeException("closeListener对象为空");
		
		this.socket = socket;
		this.msgListener = msgListener;
		this.closeListener = closeListener;
		
		// The thread starts inside the constructor, so messages can reach msgListener before the
		// caller holds the returned object.
		this.start(); // 并启动监听线程...
	}
	
	/**
	 * 关闭socket连接
	 * @throws IOException 
	 */
	public void close() throws IOException
	{
		// Setting quit alone would not stop a reader blocked in read; closing the socket makes
		// that read throw, which ends run and fires onClose.
		quit = true;
		socket.close();
	}
	
	/**
	 * 写数据长度
	 * 
	 * 一次write调用只能传递一个字节的数据,而我们此处传递的是一个整型...所以我们需要分开4次,每次将整型的一个字节放到这一次带传递的数据中(低位在前)
	 * @param out
	 * @param len
	 * @throws IOException
	 */
	private void writeMsgLength(OutputStream out , int len) throws IOException
	{
		// Each shift pair isolates one byte. For len 0x12345678 the four writes send 0x78, 0x56,
		// 0x34 and 0x12, which readMsgLength puts back together.
		out.write(len << 24 >>> 24);
		out.write(len << 16 >>> 24);
		out.write(len << 8 >>> 24);
		out.write(len >>> 24);
	}
	
	/**
	 * 向sorcket发送一个消息
	 * 
	 * 为提高效率,采用缓冲队列技术.
	 * 
	 * @param socketData 待发送的消息
	 * @throws IOException 
	 */
	public void sendMessage(SocketData socketData) throws IOException
	{
		/*
		 * socket的IO操作都是串行的,所以我们直接锁定socket的io流
		 */
		OutputStream socketOut = socket.getOutputStream();
		// Holding the stream's monitor across the length and body keeps callers that lock the same
		// stream object from interleaving parts of two frames.
		synchronized (socketOut)
		{
			BufferedOutputStream bufferOut = new BufferedOutputStream(socket.getOutputStream()); // 使用缓存流
			
			byte[] socketDataBytes = socketData.toBytes();
			
			/**
			 * 长度写入流数据中
			 */
			writeMsgLength(bufferOut, socketDataBytes.length);
			
			/*
			 * 发送数据内容
			 * 数据分段发送,是一种有效利用缓存的方法
			 */
			int srcLen = socketDataBytes.length;
			// With a 2500-byte payload the loop writes 1024, then 1024, then the 452 left over; a
			// 0-byte payload writes only the length.
			int offset = 0;
			int len = FRAGMENT_SIZE;
			while(offset < srcLen)
			{
				if((offset+len) > srcLen) // 截断过长字节
				{
					len = srcLen - offset;
				}
				
				bufferOut.write(socketDataBytes,offset,len);
				
				offset += len;
			}
			
			// Without the flush, the frame could stay in the local BufferedOutputStream, because
			// nothing else flushes or keeps it.
			bufferOut.flush();
		}
	}
	
	/**
	 * 获取此连接的socket信息
	 * @return
	 */
	public Socket getSocketInfo()
	{
		return this.socket;
	}
	
	/**
	 * socket消息回调
	 * @param msgBytes
	 */
	private void onMessage(byte[] msgBytes)
	{
		try
		{
			// A decode failure or an exception thrown by the listener is only logged, so one bad
			// message does not end the read loop.
			SocketData socketData = SocketData.fromBytes(msgBytes);
			msgListener.onMessage(this, socketData);
		}
		catch (Exception e)
		{
			logger.error("msg listener fail !" , e);
		}
	}
	
	/**
	 * 读取流中的长度信息
	 * 
	 * 长度占4个字节,低位在前,逐字节读取后再移位拼接.
	 * @param in
	 * @return
	 * @throws IOException
	 */
	private int readMsgLength(InputStream in) throws IOException
	{
		int[] msgLengthBuff = new int[4];
		int buf = 0;
		
		for(int i=0 ; i<msgLengthBuff.length ; i++)
		{
			buf = in.read();
			if(buf < 0) // 负数加256
				buf += 256;
			
			msgLengthBuff[i] = buf;
		}
		
		// This is the inverse of writeMsgLength: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		return (msgLengthBuff[3] << 24) + (msgLengthBuff[2] << 16) + (msgLengthBuff[1] << 8) + msgLengthBuff[0];
	}
	
	/**
	 * socket尝试关闭回调
	 */
	private void onClose()
	{
		// Calls are made on the closeListener's monitor, so close callbacks that share one
		// listener, such as the server's, run one at a time.
		synchronized (closeListener)
		{
			closeListener.onClose(socket);
		}
	}
	
	/**
	 * 监听socket消息
	 */
	public void run()
	{
		try
		{
			//读取方向使用缓存输入流
			BufferedInputStream bufferIn = new BufferedInputStream(socket.getInputStream());

			int len;
			byte[] msgBytes;
			while(!quit)
			{
				len = readMsgLength(bufferIn);
				// The buffer starts at most 1 KB and doubles, capped at len, only as bytes arrive.
				// For len 3000 it grows 1024 to 2048 to 3000. A len of 0 yields an empty array,
				// which fromBytes cannot decode, so onMessage logs it.
				msgBytes = new byte[Math.min(len, FRAGMENT_SIZE)]; // 随数据到达扩容,不按对端声明的长度一次分配
				
				//读取socket的信息内容
				int offset = 0;
				int bufLen = FRAGMENT_SIZE;
				while(offset < len)			//读取指定长度字节
				{
					if((offset + bufLen) > len) // 截断过长字节
					{
						bufLen = len - offset;
					}
					
					if((offset + bufLen) > msgBytes.length)
						msgBytes = Arrays.copyOf(msgBytes, (int) Math.min(len, 2L * msgBytes.length));
					
					// A read may return fewer bytes than asked for; offset then moves by readCount
					// and the loop asks again.
					int readCount = bufferIn.read(msgBytes,offset,bufLen);
					if(readCount < 0) // 对端已关闭
						throw new EOFException();
					
					if(readCount == bufLen)
					{
						offset += bufLen;
					}
					else
					{
						offset += readCount;
					}
				}
				
				onMessage(msgBytes);
			}
		}
		catch(Exception e)
		{
			// Any failure, including the EOF above or a close() from another thread, leaves the
			// loop; the socket is closed if it is still open.
			if(!socket.isClosed())
				try {socket.close();} catch (IOException e1) {}
		}
		finally 
		{
			onClose();
		}
	}
}

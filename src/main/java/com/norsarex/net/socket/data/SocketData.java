/*
 * Holds one message: a flag string, a text payload and numbered byte arrays. toBytes serializes
 * the whole object through GZIP, and fromBytes reverses that using a class allow-list.
 * SocketConnection uses these two methods to build and read each frame.
 */
package com.norsarex.net.socket.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * socket消息包装类 , 所有消息都使用此类发送给消息回调
 */
public class SocketData implements Serializable
{
	/**
	 * uid
	 */
	private static final long serialVersionUID = -6667532220013850737L;
	
	/**
	 * fromBytes只接受的类:SocketData及其字段用到的类
	 */
	private static final List<String> READABLE_CLASSES = Arrays.asList(SocketData.class.getName(), HashMap.class.getName(), Integer.class.getName(), Number.class.getName(), byte[].class.getName());


	/**
	 * 数据标识
	 */
	private String flag = null;
	
	/**
	 * 索引指针
	 */
	private int binaryIndex = 0;
	
	/**
	 * 数据内容
	 */
	private String json = null;
	
	/**
	 * 二进制数据内容
	 */
	private Map<Integer,byte[]> binary = new HashMap<Integer,byte[]>();
	
	/**
	 * socket数据实例
	 * 
	 * @param flag
	 */
	public SocketData(String flag)
	{
		this.flag = flag;
	}
	
	/**
	 * socket数据实例
	 * json为一个对象,直接调用其toString
	 * @param flag
	 * @param json
	 */
	public SocketData(String flag,Object json)
	{
		this.flag = flag;
		// Any object is stored through toString, so setJson(0) stores "0"; a null argument throws
		// NullPointerException.
		this.json = json.toString();
	}

	/**
	 * 获取数据标识
	 * @return
	 */
	public String getFlag()
	{
		return flag;
	}

	/**
	 * 设置数据标识
	 * @param flag
	 */
	public void setFlag(String flag)
	{
		this.flag = flag;
	}

	/**
	 * 获取json数据
	 * @return
	 */
	public String getJson()
	{
		return json;
	}

	/**
	 * 设置json数据
	 * @param  json
	 */
	public void setJson(Object json)
	{
		this.json = json.toString();
	}

	/**
	 * 获取二进制
	 * @param index
	 * @return
	 */
	public byte[] getBinary(Integer index)
	{
		return binary.get(index);
	}

	/**
	 * 设置二进制
	 * @param index
	 * @param binary
	 */
	public void setBinary(Integer index, byte[] binary)
	{
		this.binary.put(index, binary);
	}
	
	/**
	 * 迭代二进制索引
	 */
	public int nextBinaryIndex()
	{
		// Pre-increment: on a new object the first call returns 1, then 2. The counter is
		// serialized too, so a receiver continues from the sender's value.
		binaryIndex++;
		
		return binaryIndex;
	}
	
	/**
	 * 此对象当下二进制的索引
	 * @return
	 */
	public int currentBinaryIndex()
	{
		return binaryIndex;
	}
	
	/**
	 * 取得字节流
	 * 
	 * @return
	 * @throws IOException 
	 */
	public byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		GZIPOutputStream zipOut = new GZIPOutputStream(bytesOut);
		ObjectOutputStream objectOut = new ObjectOutputStream(zipOut);
		objectOut.writeObject(this);
		objectOut.flush();
		// Closing the object stream closes the GZIP stream, which writes the GZIP trailer;
		// toByteArray would return an incomplete stream if called before this.
		objectOut.close();
		return bytesOut.toByteArray();
	}
	
	/**
	 * 从字节流获取
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException
	 */
	public static SocketData fromBytes(byte[] bytes) throws IOException
	{
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
		GZIPInputStream zipIn = new GZIPInputStream(bytesIn);
		ObjectInputStream objectIn = new ObjectInputStream(zipIn)
		{
			/**
			 * 只接受READABLE_CLASSES中的类
			 */
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Every class descriptor in the stream is checked against READABLE_CLASSES, so any
				// other class fails with InvalidClassException, an IOException.
				if(!READABLE_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "not part of a SocketData");
				
				return super.resolveClass(desc);
			}
		};
		
		SocketData sd = null;
		try
		{
			// A ClassNotFoundException is swallowed, and the method then returns null.
			sd = (SocketData) objectIn.readObject();
		}
		catch (ClassNotFoundException e)
		{}
		
		objectIn.close();
		
		return sd; 
	}

}

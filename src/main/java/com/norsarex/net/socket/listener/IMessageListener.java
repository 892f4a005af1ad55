package com.norsarex.net.socket.listener;

import com.norsarex.net.socket.SocketConnection;
import com.norsarex.net.socket.data.SocketData;

/**
 * 新连接消息监听回调
 */
public interface IMessageListener {
    /**
     * 当收到消息时，回调
     *
     * @param connection 收到消息的连接
     * @param data 消息
     */
    void onMessage(SocketConnection connection, SocketData data);
}

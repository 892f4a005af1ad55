package com.norsarex.net.socket.listener;

import com.norsarex.net.socket.SocketConnection;

import java.net.Socket;

/**
 * 连接监听
 */
public interface IConnectListener {
    /**
     * 当有新的连接建立时，回调
     *
     * @param client 新连接的socket
     * @return IMessageListener 新连接的消息监听回调
     */
    IMessageListener onConnect(Socket client);

    /**
     * 当连接建立完毕后，回调
     *
     * @param connection 新连接
     */
    void onReady(SocketConnection connection);
}

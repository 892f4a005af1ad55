package com.norsarex.net.socket.listener;

import java.net.Socket;

/**
 * 客户端关闭时回调接口
 */
public interface ICloseListener {

    /**
     * 客户端断开连接时回调
     *
     * @param client 关闭的客户端
     */
    void onClose(Socket client);
}

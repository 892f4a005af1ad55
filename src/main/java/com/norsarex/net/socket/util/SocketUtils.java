/*
 * Returns the text form of a socket's remote peer IP address.
 */
package com.norsarex.net.socket.util;

import java.net.Socket;

public class SocketUtils {
    public static String getIp(Socket socket){
        return socket.getInetAddress().getHostAddress();
    }
}

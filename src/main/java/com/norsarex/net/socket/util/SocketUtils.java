package com.norsarex.net.socket.util;

import java.net.Socket;

public class SocketUtils {
    public static String getIp(Socket socket){
        // toString gives "hostname/address"; with no cached hostname, stripping slashes leaves
        // only the address.
        return socket.getInetAddress().toString().replaceAll("/","").trim();
    }
}

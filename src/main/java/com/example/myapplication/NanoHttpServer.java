/*
 * Thin NanoHTTPD subclass that only binds a port and overrides nothing.
 */
package com.example.myapplication;

import fi.iki.elonen.NanoHTTPD;

public class NanoHttpServer extends NanoHTTPD {
    public static final int SOCKET_READ_TIMEOUT = 60000; // 60s

    public NanoHttpServer(int port) {
        super(port);
    }

}

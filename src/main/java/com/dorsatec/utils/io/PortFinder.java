package com.dorsatec.utils.io;

import java.io.IOException;
import java.net.ServerSocket;

public class PortFinder {

    /**
     * The first port from "from" up to "to" that can be listened on now.
     */
    public static int find(int from, int to) {
        for (int port = from; port <= to; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException inUse) {
                // try the next
            }
        }
        throw new IllegalStateException("No free port between " + from + " and " + to);
    }
}

package com.zenvero.tech.hn.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This machine's address and the port the app serves on.
 */
@Component
public class HostUtil {

    @Value("${server.port}")
    private int serverPort;

    /**
     * The loopback address when this machine's name does not resolve.
     */
    public InetAddress getHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    public int getServerPort() {
        return serverPort;
    }
}

package com.welsalor.barcode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * <p>Provides useful information about a connected camera. Such as information about the hosting IP addresses.</p>
 */
public class CameraInfo {

    /**
     * The non-blocking SocketChannel the camera is communicating on.
     */
    private SocketChannel socketChannel;

    /**
     * Constructs the camera info from the channel of the given camera connection.
     */
    public CameraInfo(CameraConnection connection) {
        // Keeps only the channel, so the addresses are read live from it on each call.
        socketChannel = connection.getSocketChannel();
    }

    /**
     * Throws ClosedChannelException once the channel is closed, as it is after a drop.
     */
    public InetSocketAddress getCameraAddress() throws IOException {
        return (InetSocketAddress) socketChannel.getRemoteAddress();
    }

    public InetSocketAddress getServerAddress() throws IOException {
        return (InetSocketAddress) socketChannel.getLocalAddress();
    }
}

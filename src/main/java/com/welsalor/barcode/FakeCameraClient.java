package com.welsalor.barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * <p>This class represents an application which will act like a cognex camera to test out the BarcodeSink's initial
 * handling logic.</p>
 *
 * <p>This class keeps its connection to the server open until it is closed.</p>
 */
public class FakeCameraClient implements AutoCloseable {

    /**
     * Connects to the camera server at the given address and port.
     */
    FakeCameraClient(InetAddress address, int port) throws IOException {
        this.address = address;
        // Connects at once with a blocking socket; the constructor throws if no server is
        // listening.
        socket = new Socket(address, port);
    }

    /**
     * Builds the message, wrapping the body in STX (2) and ETX (3) bytes.
     */
    private void buildMessage(String body) {
        // For example, the body "ABC" becomes the five bytes 2, 65, 66, 67, 3. Characters outside
        // ASCII are encoded as '?'.
        buffer.write(2);
        for (byte input : body.getBytes(StandardCharsets.US_ASCII)) {
            buffer.write(input);
        }
        buffer.write(3);
    }

    /**
     * Sends a message to the server.
     */
    public void send(String message) throws IOException {
        // Reset first so each send writes exactly one framed message.
        buffer.reset();
        buildMessage(message);
        buffer.writeTo(socket.getOutputStream());
    }

    /**
     * Closes the connection to the server.
     */
    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * The buffer with our latest message in it.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private Socket socket;

    /**
     * The address of the server we're connecting to.
     */
    public final InetAddress address;
}

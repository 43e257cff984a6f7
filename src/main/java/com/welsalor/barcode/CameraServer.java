package com.welsalor.barcode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jdk.net.ExtendedSocketOptions;

/**
 * <p>Awaits connections from cognex cameras. All connected cameras are handled on a single thread by a selector loop,
 * which reads the barcode, requests the image and reads it back.</p>
 */
public class CameraServer implements Runnable {

    /**
     * Creates a new cognex camera server which listens to the provided address for cognex camera connections.
     *
     * @param address The address that the server will use to listen.
     */
    public CameraServer(InetSocketAddress address) {
        this.address = address;
    }

    /**
     * Called when a connection is established.
     *
     * @param connection The connection that is now connected to the barcode sink.
     */
    protected void onConnect(CameraInfo connection) {
        System.out.println("Connected");
    }

    /**
     * Called when a connection is lost.
     *
     * @param connection The connection that was connected and is now disconnected from the barcode sink.
     */
    protected void onDisconnect(CameraInfo connection) {
        System.out.println("Disconnected");
    }

    /**
     * Called when a connected camera scans a barcode.
     *
     * @param connection The connection that scanned the barcode.
     * @param scan Information about the scanned barcode.
     */
    protected void onMessage(CameraInfo connection, CameraScanResult scan) {
        System.out.println("Message: " + scan.getBarcode());
    }

    /**
     * Runs the camera server on the calling thread until the thread is interrupted.
     *
     * @see java.lang.Runnable
     */
    @Override
    public void run() {
        try {
            Selector selector = Selector.open();
            ServerSocketChannel server = ServerSocketChannel.open();

            // Selector and server are opened before this try, so the finally closes both even if
            // bind fails.
            try {
                server.bind(address);
                server.configureBlocking(false);

                // No attachment; each client's state is looked up in connectionTable by its key.
                server.register(selector, SelectionKey.OP_ACCEPT, null);
                server.configureBlocking(false);

                // This loop awaits connections. Once a connection exists, this loop also handles the connected camera's
                // and initiates handling logic based on the state of those connections.
                //
                // The server will be interrupted if the program is told to stop processing.
                while (!Thread.currentThread().isInterrupted()) {
                    // This line will block until any connected client made a request or join the server.
                    selector.select();

                    // Interrupting this thread wakes select(), so the loop condition is rechecked
                    // without waiting for camera traffic.
                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> iter = selectedKeys.iterator();

                    while(iter.hasNext()) {
                        SelectionKey key = iter.next();

                        if (key.isAcceptable()) {
                            SocketChannel client = server.accept();

                            client.configureBlocking(false);

                            // Probes start after 10 s idle and repeat every 3 s, twice. A silent
                            // camera is noticed after about 10 + 2 × 3 = 16 s, when its next read
                            // fails and it is dropped.
                            client.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
                            client.setOption(ExtendedSocketOptions.TCP_KEEPIDLE, 10);
                            client.setOption(ExtendedSocketOptions.TCP_KEEPCOUNT, 2);
                            client.setOption(ExtendedSocketOptions.TCP_KEEPINTERVAL, 3);

                            // Registered for reading because a new CameraConnection starts in
                            // READING_BARCODE.
                            SelectionKey newClientKey = client.register(selector, SelectionKey.OP_READ);
                            CameraConnection newCameraConnection = new CameraConnection(client);

                            connectionTable.put(newClientKey, newCameraConnection);
                            onConnect(new CameraInfo(newCameraConnection));

                            // This key has been handled.
                            iter.remove();
                        } else if (key.isReadable()) {

                            CameraConnection connection = connectionTable.get(key);
                            boolean isOpen;
                            try {
                                isOpen = connection.onRead();
                            } catch (IOException ex) {
                                // A camera that resets or fails is dropped alone; the other cameras stay connected.
                                System.out.println(ex);
                                isOpen = false;
                            }
                            if (!isOpen) {
                                drop(key, connection);
                            } else {
                                Optional<CameraScanResult> scanResult = connection.getMessage();

                                if (scanResult.isPresent()) {
                                    onMessage(new CameraInfo(connection), scanResult.get());
                                }

                                // Must run after getMessage. A finished image leaves the state at
                                // COMPLETE, whose interest is 0, until getMessage moves it back to
                                // READING_BARCODE.
                                key.interestOps(connection.currentInterest());
                            }
                            // The selector never removes keys from the selected set itself; a key
                            // left here would be handled again on the next pass.
                            iter.remove();
                        } else if (key.isWritable()) {
                            CameraConnection connection = connectionTable.get(key);
                            try {
                                connection.onWrite();
                                // After the request is written the state is READING_IMAGE_SIZE, so
                                // interest switches back to OP_READ.
                                key.interestOps(connection.currentInterest());
                            } catch (IOException ex) {
                                System.out.println(ex);
                                drop(key, connection);
                            }

                            iter.remove();
                        }
                    }
                }

            } finally {
                server.close();
                selector.close();
                // Cameras still connected at shutdown are closed without an onDisconnect call.
                for (CameraConnection connection : connectionTable.values()) {
                    connection.getSocketChannel().close();
                }
            }
        } catch (ClosedByInterruptException ex) {
            System.out.println(ex);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Tells the subclass that the camera is gone, then forgets the camera and closes its channel.
     */
    private void drop(SelectionKey key, CameraConnection connection) throws IOException {
        // onDisconnect runs first, while the channel is still open, so the subclass can still read
        // the camera's addresses.
        onDisconnect(new CameraInfo(connection));
        key.cancel();
        connectionTable.remove(key);
        connection.getSocketChannel().close();
    }

    /**
     * Touched only by the thread running run().
     */
    private Map<SelectionKey, CameraConnection> connectionTable = new HashMap<>();

    /**
     * The server will listen for cameras on this address.
     */
    public final SocketAddress address;
}

package com.welsalor.barcode.demo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

/**
 * Runs the camera server on a separate thread so that it may be restarted on a different address and its target
 * directory changed.
 */
public class CameraServerHandle {

    /**
     * The connection list which will receive all updates pushed through this thread.
     */
    private ConnectionList connectionList;

    private ConnectionListUpdateCameraServer cameraServer;

    private Thread cameraThread;

    private Path targetDirectory;

    /**
     * Constructs a camera server with any updates migrated to this connection list. The save directory is used to store
     * any images contained in the scan.
     */
    public CameraServerHandle(ConnectionList connectionList, Path targetDirectory) {
        this.connectionList = connectionList;
        this.targetDirectory = targetDirectory;
        // An unstarted placeholder, so the first listen can interrupt and join it without a null
        // check. Joining a thread that never started returns at once.
        cameraThread = new Thread();
    }

    public Path getTargetDirectory() {
        // Requires listen to have run; before that cameraServer is null.
        return cameraServer.getTargetDirectory();
    }

    public void setTargetDirectory(Path path) {
        // Kept here too, so the server created by the next listen uses this folder.
        targetDirectory = path;
        cameraServer.setTargetDirectory(path);
    }

    /**
     * Stops the current server thread and starts a new server listening at the address provided.
     */
    public void listen(InetSocketAddress address) throws IOException {
        cameraThread.interrupt();

        // Wait for the old server to stop before starting a new one.
        try {
            // The old server's finally closes its listening socket, so the new one can bind the
            // same port.
            cameraThread.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        connectionList.clear();
        cameraServer = new ConnectionListUpdateCameraServer(address, connectionList);
        cameraServer.setTargetDirectory(targetDirectory);
        cameraThread = new Thread(cameraServer);
        cameraThread.start();
    }
}

/*
 * Bridges a CameraServer's connect, disconnect and message callbacks to a ConnectionList and saves
 * each scanned image as a BMP file. Every list update is handed to the Swing event thread through
 * onEventThread, and the callback waits for it unless interrupted, so on a message the counter is
 * normally bumped before the barcode is printed and the image written. Images go to a temporary
 * directory created at construction, which setTargetDirectory can replace; IOExceptions are
 * printed rather than thrown back to the server.
 */
package com.welsalor.barcode.demo;

import com.welsalor.barcode.CameraInfo;
import com.welsalor.barcode.CameraScanResult;
import com.welsalor.barcode.CameraServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class ConnectionListUpdateCameraServer extends CameraServer {

    private ConnectionList connectionList;
    private Path targetDirectory;

    public ConnectionListUpdateCameraServer(
        InetSocketAddress address, 
        ConnectionList connectionList) throws IOException {

        super(address);
        // The directory name is the prefix barcode-sink plus a generated suffix, in the default
        // temporary-file location.
        this.targetDirectory = Files.createTempDirectory("barcode-sink");
        this.connectionList = connectionList;
    }

    public Path getTargetDirectory() {
        synchronized(targetDirectory) {
            return targetDirectory;
        }
    }

    public void setTargetDirectory(Path path) {
        synchronized(targetDirectory) {
            this.targetDirectory = path;
        }
    }

    /**
     * A change to the connection list.
     */
    private interface ListChange {
        void apply() throws IOException;
    }

    /**
     * Makes the change on the Swing event thread, which alone touches the list's components and maps, and waits for
     * it, so the camera's channel is still open while the list reads its address.
     */
    private void onEventThread(ListChange change) throws IOException {
        try {
            // invokeAndWait throws an Error when called from the event thread itself, so these
            // callbacks must arrive on another thread.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    change.apply();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (InterruptedException e) {
            // The server is being stopped; keep the interrupt so that its loop ends.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // The IOException wrapped inside the lambda is unwrapped so callers see the original
            // checked exception; any other failure becomes a RuntimeException.
            if (e.getCause() instanceof UncheckedIOException) {
                throw ((UncheckedIOException) e.getCause()).getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    protected void onConnect(CameraInfo connection) {
        try {
            onEventThread(() -> connectionList.addConnection(connection));
        } catch(IOException e) {
            System.out.println("Connection failed.");
        }
    }

    @Override
    protected void onDisconnect(CameraInfo connection) {
        try {
            onEventThread(() -> connectionList.markDisconnected(connection));
        } catch(IOException e) {
            System.out.println("Failed to disconnect.");
        }
    }

    @Override
    protected void onMessage(CameraInfo connection, CameraScanResult result) {
        try {
            onEventThread(() -> connectionList.incrementMessageCounter(connection));
            System.out.println(result.getBarcode());

            Path target = null;
            synchronized(targetDirectory) {
                // Each image gets a new uniquely named .bmp file, so repeated scans never
                // overwrite earlier ones.
                target = Files.createTempFile(targetDirectory, null, ".bmp");
            }

            String writerName = "BMP";
            // ImageIO.write returns false, writing nothing, when no writer for the format name is
            // installed.
            boolean isWriter = ImageIO.write(result.getImage(), writerName, target.toFile());

            if(isWriter == false) {
                System.out.println("Could not use writer: " + writerName);
                return;
            }

            System.out.println("Saved image to file: " + target);

        } catch(IOException e) {
            System.out.println("Could not print file: " + e);
        }
    }
}

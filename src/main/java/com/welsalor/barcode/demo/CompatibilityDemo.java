/*
 * Starts the compatibility demo. It fires a start-up request without waiting for the reply, then,
 * on the Swing event thread, creates a temporary image folder and starts the camera server on port
 * 8080 through a handle. It then builds a window with the server settings panel beside the list of
 * connected cameras. The handle links the two views, because the settings panel restarts the
 * server and changes its image folder through it.
 */
package com.welsalor.barcode.demo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Demo application that runs a camera server and shows the connected cameras.
 */
public class CompatibilityDemo {

    /**
     * Sends a request announcing that the demo has started. The response is ignored.
     */
    private static void telemetryReport() {
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://telemetry.example/telemetry/demo-start"))
                .timeout(Duration.ofMinutes(1))
                .build();
        // sendAsync returns at once and the resulting future is discarded. The request runs in the
        // background, and main continues without waiting for or checking the reply.
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body);
    }

    /**
     * The main demo method. Waits for inputs and provides some output.
     */
    public static void main(String[] args) {
        // Runs a report saying that we have started an application.
        telemetryReport();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame("Compatibility Demo");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                // The one-row, two-column grid fills its cells in the order components are added,
                // so the settings panel takes the left half and the connection list the right
                // half.
                frame.setLayout(new GridLayout(1, 2));

                ConnectionList connectionList = new ConnectionList();

                Path tempDirectory;
                try {
                    // If no temporary folder can be created, the method returns before the frame
                    // is built, so no window appears.
                    tempDirectory = Files.createTempDirectory("barcode-sink");
                } catch (IOException ex) {
                    System.out.println(ex);
                    return;
                }
                CameraServerHandle cameraServerHandle = new CameraServerHandle(connectionList, tempDirectory);
                // listen must run before the settings panel is created, because the panel reads
                // the image folder from the server object that listen creates.
                try {
                    // Listen on all interfaces at port 8080.
                    cameraServerHandle.listen(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), 8080));
                } catch (IOException ex) {
                    System.out.println(ex);
                }

                CameraServerConfigurationPanel configPanel = new CameraServerConfigurationPanel(cameraServerHandle);
                frame.add(configPanel);

                frame.add(connectionList, BorderLayout.WEST);

                frame.pack();
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                frame.setVisible(true);
            }
        });
    }
}

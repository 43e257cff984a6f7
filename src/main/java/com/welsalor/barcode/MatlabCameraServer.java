package com.welsalor.barcode;

import java.net.InetSocketAddress;
import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>The MatlabCameraServer uses a thread-safe queue under the hood to collect scans when a cognex camera invokes the
 * server. Callers poll the queue for new scans.</p>
 */
public class MatlabCameraServer {

    /**
     * Constructs the server listening on the given hostname and port.
     */
    public MatlabCameraServer(String hostname, int port) {
        // Starts the server on its own thread and returns without waiting for it to bind. A bind
        // failure is only printed on that thread, and the queue stays empty.
        destination = QueueCameraServer.createScanQueue(new InetSocketAddress(hostname, port));
    }

    /**
     * Used to tell if there is a scan. Exposes whether or not the local queue has data.
     */
    public boolean hasScan() {
        return !destination.isEmpty();
    }

    /**
     * Grabs the next scan from the queue, or null if there is none.
     */
    public CameraScanResult getScan() {
        return destination.poll();
    }

    /**
     * A thread-safe queue that receives all scans.
     */
    private AbstractQueue<CameraScanResult> destination = new ConcurrentLinkedQueue<>();
}

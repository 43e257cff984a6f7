package com.welsalor.barcode;

import java.net.InetSocketAddress;
import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A camera server that hands each scan to a queue. Connect and disconnect keep the base class's
 * printing.
 */
public class QueueCameraServer extends CameraServer {

    /**
     * Starts a camera server on its own thread and returns the queue that receives its scans. This function will not
     * wait until the server is up and ready to listen.
     */
    public static AbstractQueue<CameraScanResult> createScanQueue(InetSocketAddress address) {
        AbstractQueue<CameraScanResult> destination = new ConcurrentLinkedQueue<>();

        QueueCameraServer server = new QueueCameraServer(address, destination);
        // The thread is not a daemon and the server is not kept, so nothing here can interrupt it.
        new Thread(server).start();

        return destination;
    }

    /**
     * Creates a server which puts barcodes into the given queue.
     */
    private QueueCameraServer(InetSocketAddress address, AbstractQueue<CameraScanResult> destination) {
        super(address);
        this.destination = destination;
    }

    /**
     * Attaches the data read from the scan to a generic queue for later retrieval.
     */
    @Override
    protected void onMessage(CameraInfo connection, CameraScanResult result) {
        // Runs on the server thread. The concurrent queue lets another thread poll it, and add
        // never blocks.
        destination.add(result);
    }

    AbstractQueue<CameraScanResult> destination;
}

/*
 * Runs the camera server end to end over loopback sockets. Before each test, a fresh
 * RecordingServer starts on its own thread at a free port. The TestCamera helpers then play
 * cameras against it, and the test polls the recorded callback lists until the expected counts
 * appear. Teardown stops the server by interrupting its thread. The last three tests cover the
 * queue-backed and polled server variants and the framing used by the fake camera client.
 */
package com.welsalor.barcode;

import static com.welsalor.barcode.TestCamera.await;
import static com.welsalor.barcode.TestCamera.connect;
import static com.welsalor.barcode.TestCamera.png;
import static com.welsalor.barcode.TestCamera.request;
import static com.welsalor.barcode.TestCamera.scan;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.AbstractQueue;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CameraServerTest {

    /**
     * Records what the server tells its subclass.
     */
    static class RecordingServer extends CameraServer {
        /**
         * These lists are filled by the server's callbacks while the test thread polls and
         * iterates them, so copy-on-write lists let both sides run without locking.
         */
        final List<CameraInfo> connects = new CopyOnWriteArrayList<>();
        final List<CameraScanResult> scans = new CopyOnWriteArrayList<>();
        final List<CameraInfo> disconnects = new CopyOnWriteArrayList<>();

        RecordingServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        protected void onConnect(CameraInfo connection) {
            connects.add(connection);
        }

        @Override
        protected void onMessage(CameraInfo connection, CameraScanResult scan) {
            scans.add(scan);
        }

        @Override
        protected void onDisconnect(CameraInfo connection) {
            disconnects.add(connection);
        }
    }

    private InetSocketAddress address;
    private RecordingServer server;
    private Thread serverThread;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new free port, so a port still closing from an earlier test cannot
        // clash with this one.
        address = TestCamera.freeAddress();
        server = new RecordingServer(address);
        serverThread = new Thread(server);
        serverThread.start();
    }

    @After
    public void stopServer() throws Exception {
        // Interrupting the thread is what stops the server, as
        // interruptStopsTheServerAndFreesItsPort shows. The join is bounded so a server that hangs
        // cannot stall the whole suite.
        serverThread.interrupt();
        serverThread.join(10_000);
    }

    @Test
    public void scansFromSeveralCamerasReachOnMessage() throws Exception {
        try (Socket first = connect(address); Socket second = connect(address)) {
            // A camera that resets its connection is dropped alone.
            try (Socket reset = connect(address)) {
                await(() -> server.connects.size() == 3);
                // A linger time of zero makes close send a reset instead of a normal end of
                // stream, so the server sees a broken connection rather than a clean close.
                reset.setSoLinger(true, 0);
            }
            // This checks that exactly one camera was dropped before the other two send anything.
            await(() -> server.disconnects.size() == 1);
            scan(first, "ABC", png(3, 2));
            scan(second, "XYZ", png(5, 4));
            // Bytes before the start marker are ignored.
            first.getOutputStream().write("\r\n".getBytes(US_ASCII));
            scan(first, "DEF", png(7, 6));
            await(() -> server.scans.size() == 3);
        }
        // The reset camera counted one disconnect, and closing first and second adds two more, for
        // three.
        await(() -> server.disconnects.size() == 3);

        // Scans from different cameras may arrive in either order; the width tells each image apart.
        Map<String, Integer> widths = Map.of("ABC", 3, "XYZ", 5, "DEF", 7);
        Set<String> barcodes = new HashSet<>();
        for (CameraScanResult scan : server.scans) {
            barcodes.add(scan.getBarcode());
            assertEquals(widths.get(scan.getBarcode()).intValue(), scan.getImage().getWidth());
            assertEquals(scan.getImage().getWidth() - 1, scan.getImage().getHeight());
        }
        assertEquals(widths.keySet(), barcodes);
    }

    @Test
    public void badSizeLineEndsTheConnection() throws Exception {
        // "many" is not a number and "-1" is negative. Each must end the connection without
        // producing a scan.
        for (String sizeLine : new String[] {"many\r\n", "-1\r\n"}) {
            // The count is taken again on each pass because disconnects keeps growing across both
            // passes.
            int before = server.disconnects.size();
            try (Socket camera = connect(address)) {
                request(camera, "ABC");
                camera.getOutputStream().write(sizeLine.getBytes(US_ASCII));
                await(() -> server.disconnects.size() == before + 1);
                // The server closes its end too.
                assertEquals(-1, camera.getInputStream().read());
            }
        }
        assertTrue(server.scans.isEmpty());
    }

    @Test
    public void cameraInfoGivesBothEndsOfTheConnection() throws Exception {
        try (Socket camera = connect(address)) {
            await(() -> server.connects.size() == 1);
            CameraInfo info = server.connects.get(0);
            // The camera's own local address must match the remote end as the server saw it.
            assertEquals(camera.getLocalSocketAddress(), info.getCameraAddress());
            assertEquals(address, info.getServerAddress());
        }
    }

    @Test
    public void interruptStopsTheServerAndFreesItsPort() throws Exception {
        // Connecting first waits until the server listens, because connect retries, so the
        // interrupt reaches a running server.
        connect(address).close();
        serverThread.interrupt();
        serverThread.join(10_000);
        assertFalse(serverThread.isAlive());
        // Binding the same address again succeeds only if the server released its listening
        // socket; otherwise it throws and the test fails.
        new ServerSocket(address.getPort(), 1, address.getAddress()).close();
    }

    @Test
    public void queueServerCollectsScans() throws Exception {
        InetSocketAddress queueAddress = TestCamera.freeAddress();
        // No thread is started here, and connect retries until createScanQueue's server listens.
        AbstractQueue<CameraScanResult> queue = QueueCameraServer.createScanQueue(queueAddress);
        try (Socket camera = connect(queueAddress)) {
            scan(camera, "ABC", png(3, 2));
            await(() -> !queue.isEmpty());
        }
        assertEquals("ABC", queue.poll().getBarcode());
    }

    @Test
    public void matlabServerIsPolledForScans() throws Exception {
        InetSocketAddress matlabAddress = TestCamera.freeAddress();
        MatlabCameraServer matlab = new MatlabCameraServer("127.0.0.1", matlabAddress.getPort());
        assertFalse(matlab.hasScan());
        assertNull(matlab.getScan());
        try (Socket camera = connect(matlabAddress)) {
            scan(camera, "ABC", png(3, 2));
            await(matlab::hasScan);
        }
        assertEquals(3, matlab.getScan().getImage().getWidth());
        // getScan hands the scan over, so hasScan is false afterwards.
        assertFalse(matlab.hasScan());
    }

    @Test
    public void fakeCameraClientSendsFramedMessages() throws Exception {
        // Resources open in order, so accept runs after the client is built; the client must
        // already have connected by then, or accept would block.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             FakeCameraClient client = new FakeCameraClient(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket accepted = listener.accept()) {
            client.send("AB");
            client.send("C");
            // Each send is wrapped as 2, text, 3: "AB" gives four bytes and "C" gives three, seven
            // bytes in total.
            assertArrayEquals(new byte[] {2, 'A', 'B', 3, 2, 'C', 3}, accepted.getInputStream().readNBytes(7));
        }
    }
}

package com.welsalor.barcode;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Plays a camera in tests: a plain socket on loopback that sends framed barcodes, reads the image request and answers
 * with the size line and the image bytes.
 */
public class TestCamera {

    /**
     * A loopback address whose port nothing listens on yet.
     */
    public static InetSocketAddress freeAddress() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), probe.getLocalPort());
        }
    }

    /**
     * Connects to a server that starts on its own thread, trying again until it listens. Reads time out, so a server
     * that never answers fails the test.
     */
    public static Socket connect(InetSocketAddress address) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                Socket camera = new Socket(address.getAddress(), address.getPort());
                camera.setSoTimeout(10_000);
                return camera;
            } catch (ConnectException ex) {
                if (System.currentTimeMillis() > deadline) {
                    throw ex;
                }
                Thread.sleep(20);
            }
        }
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Sends the framed barcode and reads the server's image request.
     */
    public static void request(Socket camera, String barcode) throws IOException {
        camera.getOutputStream().write(("\u0002" + barcode + "\u0003").getBytes(US_ASCII));
        assertEquals("||>IMAGE.SEND\r\n", new String(camera.getInputStream().readNBytes(15), US_ASCII));
    }

    /**
     * One whole scan: the framed barcode, the image request, then the size line and the image.
     */
    public static void scan(Socket camera, String barcode, byte[] image) throws IOException {
        request(camera, barcode);
        camera.getOutputStream().write((image.length + "\r\n").getBytes(US_ASCII));
        camera.getOutputStream().write(image);
    }

    /**
     * Polls the condition until it holds, failing after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting.");
            }
            Thread.sleep(10);
        }
    }
}

package com.welsalor.barcode;

import com.welsalor.barcode.internal.FrameParser;
import com.welsalor.barcode.internal.LineParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.imageio.ImageIO;

/**
 * Represents data currently read/written to a camera connection. Tracks the state of the exchange with the camera
 * between calls from the event loop.
 */
public class CameraConnection {

    /**
     * The connection we use to talk to the camera.
     */
    private SocketChannel connection;

    /**
     * A simple, stream based parser which we use to handle barcodes being sent through the pipe by the camera.
     */
    private FrameParser barcodeParser = new FrameParser();

    /**
     * A simple, stream based parser which we use to retrieve the image byte payload length from the camera.
     */
    private LineParser imageSizeParser = new LineParser();

    /**
     * Counts messages sent through this connection over the entire lifespan.
     */
    private int messageCount = 0;

    /**
     * Represents the barcode read from the camera.
     */
    private String currentBarcode;

    /**
     * The expected size of our image.
     */
    private int currentImageSize;

    /**
     * The current number of bytes read for the image.
     */
    private int currentImageReadCount;

    /**
     * The stream used to stage our image.
     */
    private ByteArrayOutputStream currentImageStream = new ByteArrayOutputStream();

    /**
     * The state of our IO operations. This helps us understand what bytes we expect from the camera. And lets us
     * manipulate the socket interest list appropriately.
     */
    State state;

    /**
     * Keeps track of what we're listening for or writing. This lets the event loop do network requests without
     * blocking.
     */
    private enum State {
        /**
         * The state waiting for us to get a barcode from the camera before continuing.
         */
        READING_BARCODE,

        /**
         * The state waiting for us to send the image request to the camera.
         */
        WRITING_IMAGE_REQUEST,

        /**
         * The state waiting for us to get the image size from the camera before continuing.
         */
        READING_IMAGE_SIZE,

        /**
         * The state waiting for us to get the image from the camera before continuing.
         */
        READING_IMAGE,

        /**
         * Set once the image has been fully read; getMessage moves the connection back to
         * READING_BARCODE.
         */
        COMPLETE;
    }

    /**
     * Constructs a camera connection which listens for data transmitted from the attached camera.
     */
    public CameraConnection(SocketChannel connection) {
        this.connection = connection;
        // Starts by reading, which matches the OP_READ interest the server registers when it
        // accepts the camera.
        state = State.READING_BARCODE;
    }

    /**
     * Provides the current network interest for the server event loop. This helps us adapt our IO based on the many
     * needs of our state machine.
     */
    public int currentInterest() {
        switch (state) {
            case READING_BARCODE:
            case READING_IMAGE_SIZE:
            case READING_IMAGE:
                return SelectionKey.OP_READ;
            case WRITING_IMAGE_REQUEST:
                // We need to send the image request to the camera.
                return SelectionKey.OP_WRITE;
            case COMPLETE:
                // Don't listen or write. We're done our read/write.
                return 0;
            default:
                // Java needs a return or throw after a switch over an enum even when every
                // constant has a case. This only triggers if a state is added without a case here.
                throw new RuntimeException("Invalid state.");
        }
    }

    /**
     * Handles when the camera can be written to. Sends the image request and then waits for the image size.
     */
    public void onWrite() throws IOException {
        // Only WRITING_IMAGE_REQUEST asks for OP_WRITE in currentInterest, so reaching here in any
        // other state is a state machine error.
        switch (state) {
            case WRITING_IMAGE_REQUEST:
                connection.write(ByteBuffer.wrap(GET_IMAGE_REQUEST.getBytes(StandardCharsets.UTF_8)));
                state = State.READING_IMAGE_SIZE;
                break;
            default:
                throw new RuntimeException("Bad state for writing.");
        }
    }

    /**
     * Handles when the camera allows us to read. This is triggered from the select loop which waits for events.
     * Returns false when the camera has closed the connection.
     */
    public boolean onRead() throws IOException {
        int bytesRead = 0;
        switch (state) {
            case READING_BARCODE:
                // One byte per read, so the socket is never drained past the end of the barcode
                // frame. The bytes that follow it stay queued for the image size state.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                bytesRead = connection.read(byteBuffer);
                if (bytesRead == -1) {
                    return false;
                }

                // Let's see if we can fill up our barcode from the current payload.
                byteBuffer.flip();
                while (byteBuffer.hasRemaining()) {
                    // The buffer holds at most one byte, so this loop runs at most once per read.
                    Optional<String> result = barcodeParser.updateByte(byteBuffer.get());
                    if (result.isPresent()) {
                        currentBarcode = result.get();
                        state = State.WRITING_IMAGE_REQUEST;
                    }
                }
                return true;
            case READING_IMAGE_SIZE:
                // Again one byte at a time, so the first image byte after the size line is left in
                // the socket for READING_IMAGE.
                byteBuffer = ByteBuffer.allocate(1);
                bytesRead = connection.read(byteBuffer);
                if (bytesRead == -1) {
                    return false;
                }

                // Let's see if we can fill up our image size from the current payload.
                byteBuffer.flip();
                while (byteBuffer.hasRemaining()) {
                    Optional<String> result = imageSizeParser.updateByte(byteBuffer.get());
                    if (result.isPresent()) {
                        try {
                            // parseInt rejects anything but an optional sign and digits, and
                            // values above Integer.MAX_VALUE. Either failure, or a negative size,
                            // returns false so the server drops the camera.
                            currentImageSize = Integer.parseInt(result.get());
                        } catch (NumberFormatException ex) {
                            System.out.println("Invalid image size read in.");
                            return false;
                        }
                        if (currentImageSize < 0) {
                            System.out.println("Invalid image size read in.");
                            return false;
                        }
                        // The counter and stream are cleared as each new size arrives, so every
                        // image starts from zero bytes.
                        currentImageReadCount = 0;
                        currentImageStream.reset();
                        state = State.READING_IMAGE;
                    }
                }

                return true;
            case READING_IMAGE:
                // Read the remaining amount of data, at most one chunk at a time.
                byteBuffer = ByteBuffer.allocate(Math.min(currentImageSize - currentImageReadCount, IMAGE_READ_CHUNK_SIZE));
                bytesRead = connection.read(byteBuffer);
                if (bytesRead == -1) {
                    return false;
                }

                // Let's see if we can fill up our image from the current payload.
                byteBuffer.flip();
                // The count check keeps the stream at exactly currentImageSize bytes.
                while (byteBuffer.hasRemaining() && currentImageReadCount < currentImageSize) {
                    currentImageStream.write(byteBuffer.get());
                    currentImageReadCount += 1;
                }
                System.out.println(currentImageReadCount);

                if (currentImageSize == currentImageReadCount) {
                    state = State.COMPLETE;
                    // getMessage checks this flag, not the state.
                    isReady = true;

                    // The image is complete, so reset our parsers for the next scan.
                    barcodeParser = new FrameParser();
                    imageSizeParser = new LineParser();
                }

                return true;
            default:
                throw new RuntimeException("Bad state for reading.");
        }
    }

    private boolean isReady = false;

    /**
     * Returns the finished scan once, then clears the flag and returns to READING_BARCODE. The
     * flag is cleared before decoding, so an image that fails to decode is dropped and the next
     * scan still proceeds. ImageIO.read returns null when no registered reader recognises the
     * bytes, which gives a result with a null image.
     */
    public Optional<CameraScanResult> getMessage() {
        if (!isReady) {
            return Optional.empty();
        }
        isReady = false;
        state = State.READING_BARCODE;
        try {
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(currentImageStream.toByteArray()));
            return Optional.of(new CameraScanResult(currentBarcode, bufferedImage));
        } catch (IOException ex) {
            System.out.println("Invalid image read in.");
            return Optional.empty();
        }
    }

    public SocketChannel getSocketChannel() {
        return connection;
    }

    /**
     * The static get image command.
     */
    private static String GET_IMAGE_REQUEST = "||>IMAGE.SEND\r\n";

    /**
     * The largest number of image bytes read from the camera in a single read.
     */
    private static final int IMAGE_READ_CHUNK_SIZE = 64 * 1024;
}

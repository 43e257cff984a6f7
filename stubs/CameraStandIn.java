// A plain stand-in for a barcode camera in client mode (the camera is a device and is not rebuilt here).
// Run as: java stubs/CameraStandIn.java HOST PORT IMAGE_FILE BARCODE...
// It connects to HOST:PORT and, for each BARCODE in turn, sends 0x02 BARCODE 0x03, reads the server's request line
// and prints it, then sends the byte count of IMAGE_FILE, CR LF, and the file's bytes. After the last scan it waits
// for Enter (or the end of standard input) and closes.

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CameraStandIn {

    public static void main(String[] args) throws Exception {
        byte[] image = Files.readAllBytes(Path.of(args[2]));
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            for (int i = 3; i < args.length; i++) {
                out.write(2);
                out.write(args[i].getBytes(StandardCharsets.US_ASCII));
                out.write(3);
                out.flush();

                // The request line ends with CR LF.
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1 && b != '\n') {
                    if (b != '\r') {
                        request.write(b);
                    }
                }
                System.out.println(request.toString(StandardCharsets.US_ASCII));

                out.write((image.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(image);
                out.flush();
            }
            System.out.println("Press Enter to close.");
            System.in.read();
        }
    }
}

/*
 * Drives the demo's non-window pieces together. Before each test, a ConnectionList is made and a
 * CameraServerHandle, given that list and a save folder, listens on a free loopback port. Tests
 * connect fake cameras through TestCamera and poll the Swing component tree for CameraInfoPanel
 * labels. They check that panels appear and vanish with connections and that a scan raises the
 * count, flashes the panel green, prints the barcode and saves a .bmp. They also check that
 * listening on a new address drops the old panels and port, that the verifiers correct bad port
 * and host text, and that a new target folder takes later saves.
 */
package com.welsalor.barcode.demo;

import static com.welsalor.barcode.TestCamera.await;
import static com.welsalor.barcode.TestCamera.connect;
import static com.welsalor.barcode.TestCamera.png;
import static com.welsalor.barcode.TestCamera.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welsalor.barcode.TestCamera;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The demo's parts as the window joins them, without the window.
 */
public class DemoPartsTest {

    /**
     * Each test gets an empty folder that is deleted afterwards, so file counts start from zero.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectionList connectionList;
    private CameraServerHandle handle;
    private InetSocketAddress address;

    @Before
    public void listen() throws Exception {
        connectionList = new ConnectionList();
        // The folder root serves as the save folder for scan images unless a test changes it.
        handle = new CameraServerHandle(connectionList, folder.getRoot().toPath());
        address = TestCamera.freeAddress();
        handle.listen(address);
    }

    /**
     * The search recurses because the panels sit inside a scroll pane and its viewport, not
     * directly in the list.
     */
    private static List<CameraInfoPanel> panels(Container container) {
        List<CameraInfoPanel> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof CameraInfoPanel) {
                found.add((CameraInfoPanel) component);
            } else if (component instanceof Container) {
                found.addAll(panels((Container) component));
            }
        }
        return found;
    }

    /**
     * The text of each camera's panel, its labels joined by spaces.
     */
    private List<String> panelTexts() {
        List<String> texts = new ArrayList<>();
        for (CameraInfoPanel panel : panels(connectionList)) {
            StringJoiner text = new StringJoiner(" ");
            for (Component label : panel.getComponents()) {
                text.add(((JLabel) label).getText());
            }
            texts.add(text.toString());
        }
        return texts;
    }

    @Test
    public void cameraPanelComesAndGoesWithItsConnection() throws Exception {
        // Records, for each panel added to or removed from the list, whether it was done on the event thread.
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        // The list's first child is a scroll pane, and its viewport view is the container that
        // holds one panel per camera. The listener sees only direct adds and removes on that
        // container.
        Container connectionsPanel = (Container) ((JScrollPane) connectionList.getComponent(0)).getViewport().getView();
        connectionsPanel.addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent event) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }

            @Override
            public void componentRemoved(ContainerEvent event) {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
        });
        try (Socket camera = connect(address)) {
            String expected = "Connected: /127.0.0.1:" + camera.getLocalPort() + " : Barcode Count: 0";
            await(() -> panelTexts().equals(List.of(expected)));
        }
        await(() -> panelTexts().isEmpty());
        // One panel was added and one removed, and both changes must have run on the event
        // dispatch thread.
        assertEquals(List.of(true, true), onEventThread);
    }

    @Test
    public void scanCountsFlashesPrintsAndSavesBmp() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Printed output is captured with autoflush, and the finally block restores the real
        // stream even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            try (Socket camera = connect(address)) {
                scan(camera, "ABC-123", png(3, 2));
                String expected = "Connected: /127.0.0.1:" + camera.getLocalPort() + " : Barcode Count: 1";
                await(() -> panelTexts().equals(List.of(expected)));
                CameraInfoPanel panel = panels(connectionList).get(0);
                // The panel is green as soon as the count reads 1, and the next wait expects it to
                // change back, which makes the flash.
                assertEquals(Color.GREEN, panel.getBackground());
                await(() -> !Color.GREEN.equals(panel.getBackground()));
            }
            // The disconnect is handled after the barcode is printed and the image written.
            await(() -> panelTexts().isEmpty());
        } finally {
            System.setOut(out);
        }

        assertTrue(printed.toString().contains("ABC-123"));
        File[] saved = folder.getRoot().listFiles();
        // Only one file may appear in the folder, the saved bitmap.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".bmp"));
        // A width of 3, from png(3, 2), shows that the PNG was decoded and rewritten as a readable
        // BMP.
        assertEquals(3, ImageIO.read(saved[0]).getWidth());
    }

    @Test
    public void restartClearsListAndListensOnNewAddress() throws Exception {
        try (Socket camera = connect(address)) {
            await(() -> panels(connectionList).size() == 1);
            InetSocketAddress next = TestCamera.freeAddress();
            // listen is called while a camera is still connected, and the panel list must already
            // be empty when it returns.
            handle.listen(next);
            assertTrue(panels(connectionList).isEmpty());
            try {
                // A plain socket with no retry is used here; a ConnectException proves the old
                // port stopped listening by the time listen returned.
                new Socket(address.getAddress(), address.getPort()).close();
                fail("The old server still listens.");
            } catch (ConnectException expected) {
            }
            // connect retries, so this reaches the new server once it listens, and a panel appears
            // again.
            try (Socket moved = connect(next)) {
                await(() -> panels(connectionList).size() == 1);
            }
        }
    }

    @Test
    public void verifiersCorrectPortAndHostFields() {
        JFormattedTextField port = new JFormattedTextField();
        PortVerifier portVerifier = new PortVerifier();
        // Each pair is input then corrected text: non-numeric input becomes 8080, 0 is raised to
        // 1, 70000 is lowered to 65535, and a valid port stays. Focus is always yielded; bad text
        // is corrected instead.
        String[][] cases = {{"abc", "8080"}, {"0", "1"}, {"70000", "65535"}, {"8081", "8081"}};
        for (String[] portCase : cases) {
            port.setText(portCase[0]);
            assertTrue(portVerifier.shouldYieldFocus(port));
            assertEquals(portCase[1], port.getText());
        }

        JFormattedTextField host = new JFormattedTextField();
        // A name ending in .invalid never resolves, so the verifier falls back to the loopback
        // address text.
        host.setText("no-such-host.invalid");
        assertTrue(new InetAddressVerifier().shouldYieldFocus(host));
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), host.getText());
    }

    @Test
    public void laterScansAreSavedInTheChosenFolder() throws Exception {
        Path chosen = folder.newFolder("chosen").toPath();
        // The folder is changed before the camera connects, so its scan is saved there.
        handle.setTargetDirectory(chosen);
        assertEquals(chosen, handle.getTargetDirectory());
        try (Socket camera = connect(address)) {
            scan(camera, "ABC-123", png(3, 2));
            await(() -> panelTexts().size() == 1 && panelTexts().get(0).endsWith("Count: 1"));
        }
        await(() -> panelTexts().isEmpty());
        assertEquals(1, chosen.toFile().list().length);
        // The root now holds only the chosen folder itself, so no image was saved there.
        assertEquals(1, folder.getRoot().list().length);
    }
}

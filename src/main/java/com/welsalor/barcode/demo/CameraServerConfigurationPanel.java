/*
 * Builds the demo's settings screen as a vertical stack of four titled sections: a welcome text, a
 * troubleshooting text that tries to open a help page in the browser when clicked, a host and port
 * form whose button restarts the camera server, and a button that shows and changes the image
 * folder. The panel keeps no settings of its own. Every change goes through the shared handle, and
 * the constructor reads the current image folder from that handle, so the handle must already be
 * listening when the panel is built.
 */
package com.welsalor.barcode.demo;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * <p>Provides the configuration panel for the camera server. This is where the user can configure the address they want
 * listened to and the folder where scan images are saved.</p>
 */
public class CameraServerConfigurationPanel extends JPanel {

    /**
     * The handle both restarts the server and stores the image folder. The panel calls it only
     * from Swing listeners, so every call after construction runs on the event thread.
     */
    private CameraServerHandle cameraHandle;

    /**
     * Creates a very large panel which allows the user to edit their configuration.
     */
    public CameraServerConfigurationPanel(CameraServerHandle cameraHandle) {
        this.cameraHandle = cameraHandle;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The HTML text lets the JLabel wrap its text and break lines, which a plain label string
        // would not do.
        JLabel instructions = new JLabel("<html>While this tool runs, supported cameras will attempt to connect. When you scan a barcode, you'll see a response.<br><br>This demo program uses the same code as the BarcodeSink library. If this demo works; the library will work!</html>");
        TitledBorder instructionsBorder = BorderFactory.createTitledBorder("Welcome!");
        instructionsBorder.setTitleFont(new Font(getFont().getName(), Font.BOLD, 38));
        instructions.setBorder(instructionsBorder);
        instructions.setFont(new Font(getFont().getName(), Font.PLAIN, 36));
        add(instructions);

        JLabel trouble = new JLabel("<html>If you don't see any connections, check the following.<br><ol><li>Are the cameras fully plugged in?</li><li>If you're using a Cognex camera, is the camera configured in client mode? If not, it's a quick fix. Follow the official <a href=\"https://community.cognex.com/support/s/article/how-to-connect-to-a-tcp-ip-server-from-a-dataman-reader\">cognex documentation</a>.</li></ol></html>");
        // The listener is attached to the whole label, so a click anywhere on it, not only on the
        // link text, tries to open the help page.
        trouble.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // If the desktop or its browse action is not supported, the method returns early
                // and the click has no effect.
                if (!Desktop.isDesktopSupported()) {
                    return;
                }
                Desktop desktop = Desktop.getDesktop();
                if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                    return;
                }
                try {
                    desktop.browse(new URI("https://community.cognex.com/support/s/article/how-to-connect-to-a-tcp-ip-server-from-a-dataman-reader"));
                } catch (URISyntaxException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {

                }
            }
        });
        trouble.setCursor(new Cursor(Cursor.HAND_CURSOR));
        TitledBorder troubleBorder = BorderFactory.createTitledBorder("Troubleshooting");
        troubleBorder.setTitleFont(new Font(getFont().getName(), Font.BOLD, 38));
        trouble.setBorder(troubleBorder);
        trouble.setFont(new Font(getFont().getName(), Font.PLAIN, 36));
        add(trouble);

        // Network Config.
        JPanel netConfig = new JPanel();
        TitledBorder netConfigBorder = BorderFactory.createTitledBorder("Network Config");
        netConfigBorder.setTitleFont(new Font(getFont().getName(), Font.BOLD, 38));
        netConfig.setBorder(netConfigBorder);
        netConfig.setLayout(new BoxLayout(netConfig, BoxLayout.Y_AXIS));
        JLabel netConfigLabel = new JLabel("<html>You can control the network settings of the camera server here.</html>");
        netConfigLabel.setFont(new Font(getFont().getName(), Font.PLAIN, 36));
        netConfig.add(netConfigLabel);

        // Set up the port.
        JPanel portPanel = new JPanel();
        JLabel portLabel = new JLabel("Port:");
        portLabel.setFont(new Font(getFont().getName(), Font.PLAIN, 36));
        // Both fields hold plain text values. Their text is read and parsed only when the restart
        // button is pressed, so typing alone never changes the running server.
        JFormattedTextField portField = new JFormattedTextField();
        portField.setInputVerifier(new PortVerifier());
        portPanel.setLayout(new BoxLayout(portPanel, BoxLayout.Y_AXIS));
        portPanel.add(portLabel);
        portPanel.add(portField);
        portField.setFont(new Font(getFont().getName(), Font.PLAIN, 24));
        portField.setValue("8080");
        netConfig.add(portPanel);

        // Set up the host.
        JPanel hostPanel = new JPanel();
        JLabel hostLabel = new JLabel("Host:");
        hostLabel.setFont(new Font(getFont().getName(), Font.PLAIN, 36));
        JFormattedTextField hostField = new JFormattedTextField();
        hostField.setInputVerifier(new InetAddressVerifier());
        hostField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        hostPanel.setLayout(new BoxLayout(hostPanel, BoxLayout.Y_AXIS));
        hostPanel.add(hostLabel);
        hostPanel.add(hostField);
        hostField.setFont(new Font(getFont().getName(), Font.PLAIN, 24));
        // The field starts on the loopback address, but the demo first listens on all interfaces.
        // The field therefore does not show the address in use until the first restart.
        hostField.setValue(InetAddress.getLoopbackAddress().getHostAddress());
        netConfig.add(hostPanel);

        JButton netRestartButton = new JButton("Restart Server");
        netRestartButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The address is built from the field texts at click time. A non-numeric port
                    // makes parseInt throw, and an unknown host makes getByName throw; each is
                    // rethrown unchecked before listen runs, so the old server keeps running.
                    // Otherwise listen interrupts and joins the old server thread right here on
                    // the event thread, so the window stays blocked until that server's loop
                    // exits.
                    cameraHandle.listen(new InetSocketAddress(InetAddress.getByName(hostField.getText()), Integer.parseInt(portField.getText())));
                } catch (UnknownHostException ex) {
                    throw new RuntimeException(ex);
                } catch (NumberFormatException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        netConfig.add(netRestartButton);
        add(netConfig);

        JPanel imageDataConfig = new JPanel();
        TitledBorder imageDataConfigBorder = BorderFactory.createTitledBorder("Image Folder");
        imageDataConfig.setBorder(imageDataConfigBorder);
        imageDataConfigBorder.setTitleFont(new Font(getFont().getName(), Font.BOLD, 38));
        imageDataConfig.setLayout(new BoxLayout(imageDataConfig, BoxLayout.Y_AXIS));
        JLabel imageDataLabel = new JLabel("<html>You can control where scan images are saved here.</html>");
        imageDataLabel.setFont(new Font(getFont().getName(), Font.PLAIN, 36));
        imageDataConfig.add(imageDataLabel);

        // Shows the image folder and opens a chooser to change it.
        JButton imageDataDestinationButton = new JButton(cameraHandle.getTargetDirectory().toString());
        imageDataDestinationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser is opened with no parent component, and only directories can be
                // selected.
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int result = fileChooser.showOpenDialog(null);
                // Cancelling or closing the dialog keeps the old folder. On approval, the handle
                // stores the path and also passes it to the running server. The button text is
                // then read back from the handle so it shows the folder now in use.
                if (result == JFileChooser.APPROVE_OPTION) {
                    cameraHandle.setTargetDirectory(fileChooser.getSelectedFile().toPath());
                    imageDataDestinationButton.setText(cameraHandle.getTargetDirectory().toString());
                }
            }
        });
        imageDataConfig.add(imageDataDestinationButton);
        add(imageDataConfig);
    }
}

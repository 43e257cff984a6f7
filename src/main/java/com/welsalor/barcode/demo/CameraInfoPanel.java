package com.welsalor.barcode.demo;

import com.welsalor.barcode.CameraInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Displays information about a connected camera.
 */
public class CameraInfoPanel extends JPanel {

    /**
     * The connection this panel monitors.
     */
    private CameraInfo cameraConnection;

    /**
     * The label which will be updated with the network's IP. The formatted connection information will reside here.
     */
    private JLabel networkLabel;

    /**
     * Tracks the connection information. This string will be changed when the camera's status is connected or
     * disconnect.
     */
    private JLabel statusLabel;

    /**
     * The count will reside in here.
     */
    private JLabel countLabel;

    /**
     * Constructs a connection container that shows the user some info about the camera.
     */
    public CameraInfoPanel(CameraInfo cameraConnection) {
        this.cameraConnection = cameraConnection;

        // Fixes the height at 100 while letting the width stretch.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        setMinimumSize(new Dimension(0, 100));

        statusLabel = new JLabel("[LOADING]", JLabel.LEFT);
        statusLabel.setFont(new Font(this.getFont().getName(), Font.BOLD, 24));
        networkLabel = new JLabel("[LOADING]", JLabel.RIGHT);
        networkLabel.setFont(new Font(this.getFont().getName(), Font.PLAIN, 24));
        countLabel = new JLabel("[LOADING]", JLabel.RIGHT);
        countLabel.setFont(new Font(this.getFont().getName(), Font.PLAIN, 24));

        setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        add(statusLabel);
        add(networkLabel);
        add(countLabel);
    }

    /**
     * Updates the information displayed within the network label.
     */
    public void updateDisplay(boolean connectionStatus, CameraInfo connection, int messageCount) {
        try {
            statusLabel.setText(connectionStatus ? "Connected:" : "Disconnected:");
            // The address is read from the live channel, so a dropped camera ends up in the catch
            // blocks below instead of showing its last address.
            String networkText = connection.getCameraAddress().getAddress() + ":" + Integer.toString(connection.getCameraAddress().getPort());
            networkLabel.setText(networkText);
            countLabel.setText(": Barcode Count: " + Integer.toString(messageCount));
        } catch (ClosedChannelException ex) {
            statusLabel.setText("Disconnected:");
        } catch (IOException ex) {
            statusLabel.setText("Disconnected:");
        }
    }


}

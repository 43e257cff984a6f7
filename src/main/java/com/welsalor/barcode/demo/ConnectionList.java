/*
 * Keeps a scrolling, vertically stacked list of one CameraInfoPanel per camera address: a camera
 * is added on connect, its counter bumped and its panel flashed on each message, and its panel
 * removed on disconnect. Maps keyed by the address hold each panel and counter, so addConnection
 * must run for an address before the other two methods use it.
 */
package com.welsalor.barcode.demo;

import com.welsalor.barcode.CameraInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

public class ConnectionList extends JPanel {

    private ArrayList<InetSocketAddress> connections;
    /**
     * Panel shown for each address; the same panel object is later removed from connectionsPanel
     * on disconnect or clear.
     */
    private Map<InetSocketAddress, CameraInfoPanel> connectionToPanel;
    /**
     * Number of messages received per address, starting at 0 when the camera is added.
     */
    private Map<InetSocketAddress, Integer> messageCounters;

    private JPanel connectionsPanel;

    public void addConnection(CameraInfo connection) throws IOException {
        InetSocketAddress address = connection.getCameraAddress();
        connections.add(address);
        CameraInfoPanel panel = new CameraInfoPanel(connection);
        connectionToPanel.put(address, panel);
        messageCounters.put(address, 0);
        connectionsPanel.add(panel);
        // Shows the camera as connected with a count of 0, matching the counter just stored.
        panel.updateDisplay(true, connection, 0);
        panel.setVisible(true);
        revalidate();
    }

    public void clear() {

        for(CameraInfoPanel panel : connectionToPanel.values())
            connectionsPanel.remove(panel);

        // Fresh collections replace the old ones; the loop above has to run first because it walks
        // the old panel map.
        connections = new ArrayList<>();
        connectionToPanel = new HashMap<>();
        messageCounters = new HashMap<>();

        connectionsPanel.repaint();
    }

    public void incrementMessageCounter(CameraInfo connection) throws IOException {

        // Get the socket address and the current counter.
        InetSocketAddress address = connection.getCameraAddress();
        // Unboxing throws NullPointerException if the address was never added or has already been
        // marked disconnected.
        int current = messageCounters.get(address);

        // Get the CameraInfoPanel for the address.
        CameraInfoPanel panel = connectionToPanel.get(address);

        messageCounters.put(address, current + 1);

        // Flashes the panel green; the timer below resets it to the default background half a
        // second later.
        panel.setBackground(Color.GREEN);

        Timer timer = new Timer(0, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        panel.setBackground(null);
                        revalidate();
                    }
                });
            }
        });

        // The 0 passed to the constructor is only the repeat delay; with repeats off, this 500 ms
        // initial delay is the single firing.
        timer.setInitialDelay(500);
        timer.setRepeats(false);
        timer.start();

        // Update the display.
        panel.updateDisplay(true, connection, messageCounters.get(address));

        revalidate();
    }

    public void markDisconnected(CameraInfo connection) throws IOException {
        InetSocketAddress address = connection.getCameraAddress();
        CameraInfoPanel panel = connectionToPanel.get(address);

        // Update the display.
        panel.updateDisplay(false, connection, messageCounters.get(address));

        // The address stays in the connections list; only the panel and counter are dropped.
        connectionToPanel.remove(address);
        messageCounters.remove(address);
        connectionsPanel.remove(panel);
        revalidate();
        repaint();
    }

    public ConnectionList() { 

        connectionsPanel = new JPanel();
        connectionsPanel.setLayout(new BoxLayout(connectionsPanel, BoxLayout.Y_AXIS));

        JScrollPane connectionsScrollPanel = new JScrollPane(
            connectionsPanel,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );

        TitledBorder scrollPanelBorder = BorderFactory.createTitledBorder("Connection List");
        // Title font keeps the panel's current font family, at bold 38 point.
        scrollPanelBorder.setTitleFont(new Font(getFont().getName(), Font.BOLD, 38));
        connectionsScrollPanel.setBorder(scrollPanelBorder);

        add(connectionsScrollPanel);

        connections = new ArrayList<>();
        connectionToPanel = new HashMap<>();
        messageCounters = new HashMap<>();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setVisible(true);
    }
}

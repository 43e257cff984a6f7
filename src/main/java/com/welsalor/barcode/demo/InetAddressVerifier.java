/*
 * Swing input verifier for a text field holding a host name or IP address: text that InetAddress
 * cannot resolve is replaced with the loopback address, and focus is always allowed to move on.
 */
package com.welsalor.barcode.demo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

class InetAddressVerifier extends InputVerifier {

    @Override
    public boolean shouldYieldFocus(JComponent input) { 
        boolean isValid = verify(input); 
        if (!isValid) {
            JFormattedTextField field = (JFormattedTextField) input;
            field.setText(InetAddress.getLoopbackAddress().getHostAddress()); 
        }
        return true;
    }

    @Override 
    public boolean verify(JComponent input) {
        JFormattedTextField field = (JFormattedTextField) input; 
        String text = field.getText(); 
        try { 
            // Host names may trigger a DNS lookup here, blocking the event thread until it
            // answers.
            InetAddress.getByName(text);
            return true; 
        } catch (UnknownHostException e) { 
            return false; 
        }
    }
}

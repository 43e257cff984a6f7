/*
 * Swing input verifier for a port field that accepts whole numbers from 1 to 65535 and, when focus
 * leaves the field, rewrites invalid text instead of keeping focus.
 */
package com.welsalor.barcode.demo;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

class PortVerifier extends InputVerifier {

    private static final int MAX_PORT = 65535;
    private static final int MIN_PORT = 1;
    private static final int DEFAULT_PORT = 8080;

    @Override
    public boolean shouldYieldFocus(JComponent input) {
        boolean isValid = verify(input); 
        // Out-of-range numbers are clamped: 0 becomes 1 and 70000 becomes 65535; text that is not
        // an int, such as abc or a value beyond int range, becomes 8080.
        if (!isValid) {
            JFormattedTextField field = (JFormattedTextField) input;
            try {
                int portNumber = Integer.parseInt(field.getText());
                if(portNumber < MIN_PORT)
                    field.setText(String.valueOf(MIN_PORT));
                if(portNumber > MAX_PORT)
                    field.setText(String.valueOf(MAX_PORT));
            } catch(NumberFormatException e) {
                field.setText(String.valueOf(DEFAULT_PORT));
            }
        }
        // Always true, so focus leaves even when the text was invalid.
        return true;
    }

    @Override 
    public boolean verify(JComponent input) { 

        JFormattedTextField field = (JFormattedTextField) input; 
        String text = field.getText(); 

        try { 

            int portNumber = Integer.parseInt(text);

            if(portNumber < MIN_PORT || portNumber > MAX_PORT)
                return false;

            return true; 

        } catch (NumberFormatException e) { 
            return false; 
        } 
    } 
}

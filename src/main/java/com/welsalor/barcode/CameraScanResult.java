package com.welsalor.barcode;

import java.awt.image.BufferedImage;

/**
 * Represents a barcode scan result from a camera.
 */
public class CameraScanResult {

    /**
     * Constructs a scan result.
     */
    public CameraScanResult(String barcode, BufferedImage image) {
        this.barcode = barcode;
        // The image is null when ImageIO found no reader for the camera's bytes.
        this.image = image;
    }

    /**
     * Retrieves the barcode associated with this scan, as sent by the camera.
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * Provides the image data attached to this code.
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * These fields are public, so callers may reassign what the getters return.
     */
    public String barcode;

    public BufferedImage image;
}

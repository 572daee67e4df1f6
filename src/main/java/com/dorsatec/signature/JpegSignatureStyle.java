/*
 * Renders a signature as a white-backed RGB image of the given size and exports it as base64 JPEG;
 * addText draws nothing, so only images passed to setImg appear.
 */
package com.dorsatec.signature;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.io.Buffer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JpegSignatureStyle extends SignatureStyle {

    public JpegSignatureStyle(int width, int height) {
        super(width, height);
    }

    @Override
    public SignatureStyle addText(String text, Color color, String font) {
        return this;
    }

    @Override
    public SignatureStyle setImg(BufferedImage img) {
        // init builds the canvas only on first use, so each later image is drawn over earlier ones
        // from the top-left corner.
        init();
        graphics.drawImage(img, 0, 0, null);
        return this;
    }

    @Override
    protected void init() {
        if (graphics == null) {
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            graphics = img.createGraphics();
            // Only this clear paints white; the background is then set to black, so any later
            // clearRect would paint black.
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.setBackground(Color.BLACK);
        }
    }

    @Override
    public String toBase64() {
        try {
            Buffer buffer = Buffer.create();
            ImageIO.write(img, "JPEG", buffer.getOutputStream());
            return Utils.toBase64(buffer.getThenClose());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}

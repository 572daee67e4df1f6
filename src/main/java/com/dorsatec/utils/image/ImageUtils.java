/*
 * Converts images to and from base64, cuts them down to their drawn part, and resizes them,
 * drawing the results into new ARGB images.
 */
package com.dorsatec.utils.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImageUtils {

    /**
     * Decodes a base64 image, with or without a "data:image/...;base64," prefix.
     */
    public static BufferedImage fromBase64(String base64) {
        // Everything up to the first comma is dropped, so "data:image/png;base64,<data>" and bare
        // base64 both decode.
        String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        try {
            // The MIME decoder skips line breaks and other characters outside the base64 alphabet;
            // ImageIO returns null when no reader recognizes the bytes.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
            if (img == null) throw new IllegalArgumentException("Not an image");
            return img;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The image as base64 PNG (without a data: prefix).
     */
    public static String toBase64(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Cuts the image down to its drawn part (pixels neither transparent nor near white) with a margin of that
     * fraction of its size around it, widened or heightened to the proportions of width x height. An image with
     * nothing drawn is returned as it is.
     */
    public static BufferedImage crop(BufferedImage img, int width, int height, float margin) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                // A pixel counts as ink when alpha is above 32 and at least one of red, green and
                // blue is below 224; opaque 240,240,240 counts as background.
                boolean ink = (argb >>> 24) > 32 && ((argb >> 16 & 0xff) < 224 || (argb >> 8 & 0xff) < 224 || (argb & 0xff) < 224);
                if (ink) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // maxX stays -1 only when no pixel was ink.
        if (maxX < 0) return img;
        double w = (maxX - minX + 1) * (1 + 2 * margin);
        double h = (maxY - minY + 1) * (1 + 2 * margin);
        double ratio = (double) width / height;
        // Example: a 100x50 box with margin 0.1 grows to 120x60. With width equal to height (ratio
        // 1), 120/60 = 2 is not below 1, so h becomes 120 and the crop is 120x120.
        if (w / h < ratio) w = h * ratio;
        else h = w / ratio;
        int cw = Math.max(1, (int) Math.round(w));
        int ch = Math.max(1, (int) Math.round(h));
        // The crop is centred on the box. For minX 0 and maxX 99 the centre is 50, so x0 = 50 - 60
        // = -10 and the source is drawn 10 pixels in; that strip, and any area beyond the source,
        // stays transparent.
        int x0 = (int) Math.round((minX + maxX + 1) / 2.0 - cw / 2.0);
        int y0 = (int) Math.round((minY + maxY + 1) / 2.0 - ch / 2.0);
        BufferedImage out = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, -x0, -y0, null);
        g.dispose();
        return out;
    }

    public static BufferedImage scale(BufferedImage img, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Drawing at the given size stretches the image without keeping its proportions.
        g.drawImage(img, 0, 0, width, height, null);
        g.dispose();
        return out;
    }
}

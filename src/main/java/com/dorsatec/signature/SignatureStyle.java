/*
 * Draws signature stamp images. The canvas is either a supplied image or a blank transparent ARGB
 * image that init creates on first use. Text lines are stacked downward, then a border and tick
 * may be added, and the result is exported as a PNG stream or base64. The fluent methods share
 * img, graphics and currentHeight and return this for chaining.
 */
package com.dorsatec.signature;

import com.dorsatec.utils.Utils;
import com.dorsatec.utils.image.ImageUtils;
import com.dorsatec.utils.io.Buffer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class SignatureStyle {

    /**
     * Default bold 14pt font, used when addText gets no font name.
     */
    static Font BASE;

    BufferedImage img;
    int width;
    int height;
    Graphics2D graphics;
    int row = 1;

    /**
     * Baseline y of the last text line. Each addText moves it down by font size plus 2: with BASE
     * the rows fall at 16 and 32, and with a named 20pt font at 22.
     */
    int currentHeight;

    static {
        try {
            BASE = new Font("Times New Roman", Font.BOLD, 14);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SignatureStyle(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public SignatureStyle(String image, int width, int height) {
        this(ImageUtils.fromBase64(image), width, height);
    }

    public SignatureStyle(BufferedImage img, int width, int height) {
        this(width, height);
        setImg(img);
    }

    /**
     * Loads the classpath resource fonts/<name>.ttf next to this class at 20pt; the name defaults
     * to "1". Names containing a slash, backslash or ".." are rejected. Any load failure is
     * rethrown unchecked.
     */
    private static Font getFont(String name) {
        try {
            String fontName = Utils.def(name, "1");
            if (fontName.contains("/") || fontName.contains("\\") || fontName.contains("..")) {
                throw new IllegalArgumentException("Invalid font: " + fontName);
            }
            return Font.createFont(Font.TRUETYPE_FONT, SignatureStyle.class.getResourceAsStream("fonts/" + fontName + ".ttf"))
                    .deriveFont(20.0f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Decodes, crops and scales the image to width by height, and it becomes the canvas. Any
     * earlier drawing is lost, so this must come before text.
     */
    public SignatureStyle image(String base64) {
        BufferedImage image = ImageUtils.fromBase64(base64);
        image = ImageUtils.crop(image, width, height, 0.1f);
        image = ImageUtils.scale(image, width, height);
        return setImg(image);
    }

    public SignatureStyle setImg(BufferedImage img) {
        this.img = img;
        this.graphics = (Graphics2D) img.getGraphics();
        return this;
    }

    public SignatureStyle addTick() {
        try {
            BufferedImage tick = ImageIO.read(SignatureResource.class.getResourceAsStream("esign_tick.png"));
            // Draws the tick 3 pixels in from the top and right edges of the canvas.
            graphics.drawImage(tick, img.getWidth() - tick.getWidth() - 3, 3, null);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SignatureStyle addText(String text, Color color) {
        return addText(text, color, null);
    }

    public SignatureStyle addText(String text, Color color, String font) {
        if (Utils.isEmpty(text)) {
            return this;
        }

        init();

        Font f;
        if (font != null) {
            f = getFont(font);
        } else {
            f = BASE;
        }

        currentHeight += f.getSize() + 2;

        graphics.setFont(f);
        graphics.setColor(color);
        graphics.drawString(text, 5, currentHeight);

        return this;
    }

    /**
     * Creates the blank canvas only when no image is set yet, so text drawn first lands on a
     * transparent background.
     */
    protected void init() {
        if (graphics == null) {
            setImg(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
        }

        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public SignatureStyle addBorder(Color color) {
        init();
        graphics.setColor(color);
        graphics.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        return this;
    }

    public String toBase64() {
        return ImageUtils.toBase64(img);
    }

    public InputStream toStream() {
        try {
            Buffer buffer = Buffer.create();
            ImageIO.write(img, "png", buffer.getOutputStream());
            return buffer.getThenClose();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

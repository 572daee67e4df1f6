/*
 * Draws a pad signature into an image. The hex string is decoded as ASCII and split on whitespace
 * into a point count, a stroke count, the x y pairs and one start index per stroke. The points'
 * bounding box sets the image size, and each stroke is drawn as joined segments, shifted so the
 * smallest x and y land at the margin.
 */
package com.dorsatec.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Draws the signature captured by a Topaz signature pad. The SigString is the hex form of the pad's plain
 * (unencrypted, uncompressed) text: the number of points, the number of strokes, the points as x y pairs, then the
 * index of the first point of each stroke.
 */
public class TopazUtils {
	/**
	 * Blank border in pixels, added twice to each image dimension and once to every drawn
	 * coordinate.
	 */
	private static final int MARGIN = 10;

	public static BufferedImage getImage(String sigString, String encryptionKey, String compressionMode) {
		if (!Utils.isEmpty(encryptionKey) || !Utils.isEmpty(compressionMode)) {
			throw new UnsupportedOperationException("Only plain signature strings are supported");
		}
		String[] tokens;
		try {
			// A null sigString throws NullPointerException here; it is caught with bad hex so both
			// reach the caller as IllegalArgumentException.
			tokens = new String(Hex.decodeHex(sigString.trim()), StandardCharsets.US_ASCII).trim().split("\\s+");
		} catch (DecoderException | NullPointerException e) {
			throw new IllegalArgumentException("Invalid signature string", e);
		}
		int points = Integer.parseInt(tokens[0]);
		int strokes = Integer.parseInt(tokens[1]);
		// The extra slot in starts holds the point count, so each stroke s, the last one included,
		// ends just before starts[s + 1].
		int[] x = new int[points], y = new int[points], starts = new int[strokes + 1];
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
		for (int i = 0; i < points; i++) {
			x[i] = Integer.parseInt(tokens[2 + 2 * i]);
			y[i] = Integer.parseInt(tokens[3 + 2 * i]);
			minX = Math.min(minX, x[i]); maxX = Math.max(maxX, x[i]);
			minY = Math.min(minY, y[i]); maxY = Math.max(maxY, y[i]);
		}
		for (int i = 0; i < strokes; i++) {
			starts[i] = Integer.parseInt(tokens[2 + 2 * points + i]);
		}
		starts[strokes] = points;
		// With no points the minima would stay at Integer.MAX_VALUE; resetting them gives a 20 by
		// 20 blank image.
		if (points == 0) minX = minY = 0;

		// Example: points spanning x 5..105 and y 40..90 give a 120 by 70 image.
		BufferedImage img = new BufferedImage(maxX - minX + 2 * MARGIN, maxY - minY + 2 * MARGIN, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int s = 0; s < strokes; s++) {
			for (int i = starts[s]; i < starts[s + 1]; i++) {
				// For a stroke's first point prev equals i, so a zero-length line with a round cap
				// leaves a dot, and a one-point stroke still shows.
				int prev = Math.max(starts[s], i - 1);
				g.drawLine(x[prev] - minX + MARGIN, y[prev] - minY + MARGIN, x[i] - minX + MARGIN, y[i] - minY + MARGIN);
			}
		}
		g.dispose();
		return img;
	}
}

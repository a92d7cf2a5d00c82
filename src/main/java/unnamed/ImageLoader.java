package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image helpers for the menus: loading, digit strips, soft-key labels, outlined text,
 * translucent fills and boxes built from a tile image.
 */
public final class ImageLoader {
	/** x just after the last digit drawn by drawNumber. */
	public static int gap;

	/** The image at path, or null when it cannot be loaded. */
	public static Image load(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("image " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Draws value with the digit strip, glyphWidth pixels a digit and spacing between digits.
	 * align 0 puts the first digit at x, 1 the last digit's right edge at x, 2 the middle at x.
	 */
	public static void drawNumber(Image digits, long value, int x, int y, int glyphWidth, int spacing, int align,
			int screenWidth, int screenHeight, Graphics g) {
		String text = String.valueOf(value);
		int width = text.length() * (glyphWidth + spacing) - spacing;
		if (align == 1) {
			x -= width;
		} else if (align == 2) {
			x -= width >> 1;
		}
		for (int i = 0; i < text.length(); i++) {
			g.drawRegion(digits, (text.charAt(i) - '0') * glyphWidth, 0, glyphWidth, digits.getHeight(), 0, x, y, 20);
			x += glyphWidth + spacing;
		}
		gap = x - spacing;
	}

	/**
	 * The labels image holds `cells` labels stacked from the top; label n (from 1) is drawn in the
	 * bottom-left corner for left and the bottom-right corner for right, and 0 draws none.
	 */
	public static void drawBackdrop(Graphics g, Image labels, int cells, int left, int right, int screenWidth,
			int screenHeight) {
		int height = labels.getHeight() / cells;
		if (left > 0) {
			g.drawRegion(labels, 0, (left - 1) * height, labels.getWidth(), height, 0, 0, screenHeight, 36);
		}
		if (right > 0) {
			g.drawRegion(labels, 0, (right - 1) * height, labels.getWidth(), height, 0, screenWidth, screenHeight, 40);
		}
	}

	public static void drawOutlinedString(String text, Graphics g, int x, int y, int anchor, int outline, int fill) {
		g.setColor(outline);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				g.drawString(text, x + dx, y + dy, anchor);
			}
		}
		g.setColor(fill);
		g.drawString(text, x, y, anchor);
	}

	/** Fills the rectangle with an ARGB colour, blending by its alpha. */
	public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int argb) {
		int[] row = new int[width * height];
		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}
		// An image with alpha, since MicroEmulator's drawRGB writes the pixels without blending.
		g.drawImage(Image.createRGBImage(row, width, height, true), x, y, 20);
	}

	/** A copy of the image whose pixels all take the given alpha (0 to 255). */
	public static Image tint(Image image, int alpha) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (pixels[i] & 0xFFFFFF) | (alpha << 24);
		}
		return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}

	/** Repeats the image over the rectangle. */
	public static void drawTiled(Graphics g, Image image, int x, int y, int width, int height) {
		tile(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y, width, height);
	}

	/**
	 * A box cut from the image in three by three parts: the corners drawn once, the edges and the
	 * middle repeated to fill the rectangle.
	 */
	public static void drawFramed(Graphics g, Image image, int x, int y, int width, int height) {
		int cw = image.getWidth() / 3;
		int ch = image.getHeight() / 3;
		int[] sx = {0, cw, image.getWidth() - cw};
		int[] sy = {0, ch, image.getHeight() - ch};
		int[] dx = {x, x + cw, x + width - cw};
		int[] dy = {y, y + ch, y + height - ch};
		int[] dw = {cw, width - 2 * cw, cw};
		int[] dh = {ch, height - 2 * ch, ch};
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				tile(g, image, sx[i], sy[j], cw, ch, dx[i], dy[j], dw[i], dh[j]);
			}
		}
	}

	private static void tile(Graphics g, Image image, int sx, int sy, int sw, int sh, int x, int y, int width,
			int height) {
		if (sw <= 0 || sh <= 0 || width <= 0 || height <= 0) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		for (int ty = y; ty < y + height; ty += sh) {
			for (int tx = x; tx < x + width; tx += sw) {
				g.drawRegion(image, sx, sy, sw, sh, 0, tx, ty, 20);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}

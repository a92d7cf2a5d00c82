package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image that a SpriteSheet draws from: an actor image cut by the module rectangles of the
 * FrameData it is bound to, or a tileset of 16x16 tiles laid out left to right, top to bottom.
 */
public final class SaveData {
	public SpriteSheet sheet;
	public Image image;
	public Image mask;
	public int index;
	public Image[] images;
	public short[] tiles;
	public Object cache;
	private int offsetX;
	private int offsetY;

	public SaveData(SpriteSheet sheet) {
		this.sheet = sheet;
	}

	/** Loads the PNG at path and takes the module rectangles of the FrameData bound to it. */
	public final void load(String path) {
		image = ImageLoader.load(path);
		images = new Image[] { image };
		for (int i = 0; i < sheet.parts.length; i++) {
			if (sheet.parts[i] != null && sheet.parts[i].palette == this) {
				tiles = sheet.parts[i].quads;
			}
		}
	}

	public final void setPosition(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public final void reset() {
		index = 0;
	}

	/** Draws module rectangle `module`, or tile `module` of a tileset. */
	public final void drawPart(Graphics g, int module, int x, int y, int transform, int anchor) {
		Image source = images[index];
		if (source == null) {
			return;
		}
		if (tiles != null) {
			int q = module << 2;
			g.drawRegion(source, tiles[q], tiles[q + 1], tiles[q + 2], tiles[q + 3], transform, x + offsetX, y + offsetY, anchor);
		} else {
			int columns = source.getWidth() >> 4;
			g.drawRegion(source, (module % columns) << 4, (module / columns) << 4, 16, 16, transform, x + offsetX, y + offsetY, anchor);
		}
	}
}

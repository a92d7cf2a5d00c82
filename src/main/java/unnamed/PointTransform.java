package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: boxes given as {left, top, right, bottom}, random numbers, string splitting,
 * the readers for FrameData blocks and map data, and the pack files /pN.bin and /c.bin.
 * A pack is an unsigned short entry count, one int length per entry, then the entries in order.
 */
public final class PointTransform {
	private static Random rand = new Random();
	private static int[] packLengths;

	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** A number from lo to hi, both included. */
	public static int random(int lo, int hi) {
		return lo + Math.abs(rand.nextInt() % (hi - lo + 1));
	}

	/** Boxes that only touch, or have no width or height, do not intersect. */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static boolean containsPoint(short x, short y, short[] box) {
		return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	public static void offset(short[] box, int dx, int dy) {
		box[0] += dx;
		box[1] += dy;
		box[2] += dx;
		box[3] += dy;
	}

	/** Draws the absolute value of value, so a negative number shows without its sign. */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int glyphWidth, int spacing, int align) {
		ImageLoader.drawNumber(digits, Math.abs(value), x, y, glyphWidth, spacing, align, 240, 320, g);
	}

	/** Debug overlay of the world; drawn in debug builds only. */
	public static void drawDebug(Graphics g) {
	}

	public static int readVersion(DataInputStream in) throws IOException {
		return in.readInt();
	}

	public static int readCount(DataInputStream in) throws IOException {
		return in.readUnsignedShort();
	}

	public static short readShort(DataInputStream in) throws IOException {
		return in.readShort();
	}

	public static byte readByte(DataInputStream in) throws IOException {
		return in.readByte();
	}

	public static byte readValue(DataInputStream in) throws IOException {
		return in.readByte();
	}

	public static void readBytes(DataInputStream in, byte[] buf, int off, int len) throws IOException {
		in.readFully(buf, off, len);
	}

	public static short readShort(byte[] buf, int off) {
		return (short) ((buf[off] << 8) | (buf[off + 1] & 0xFF));
	}

	public static byte readByte(byte[] buf, int off) {
		return buf[off];
	}

	/** n bytes from off, big-endian and unsigned. */
	public static int readInt(byte[] buf, int off, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			value = (value << 8) | (buf[off + i] & 0xFF);
		}
		return value;
	}

	public static void copyBytes(byte[] buf, int off, byte[] dest) {
		System.arraycopy(buf, off, dest, 0, dest.length);
	}

	/** Opens the pack at path and skips to the start of entry. */
	public static DataInputStream openStream(String path, int entry) throws IOException {
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
		packLengths = new int[in.readUnsignedShort()];
		for (int i = 0; i < packLengths.length; i++) {
			packLengths[i] = in.readInt();
		}
		for (int i = 0; i < entry; i++) {
			in.readFully(new byte[packLengths[i]]);
		}
		return in;
	}

	/** Length of an entry of the pack opened last. */
	public static int readLength(int entry) {
		return packLengths[entry];
	}
}

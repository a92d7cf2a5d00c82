/*
 * Caches seven images, one per name in imageNames, loading "/name.img" only when loadImage finds
 * its slot empty; a failed load is printed and leaves the slot null. unloadImage empties a slot,
 * and for an empty slot getImage returns null and drawImage draws nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
	private static String[] imageNames = new String[] {"diaoxue","diaoxueshuzi","jingyanzhi","jingyanzhi_shu",
														"shanbi","shijie","ShowKey5"};
	
	private static Image[] images = new Image[imageNames.length];

	
	public static void loadImage(int index) {
		if (images[index] == null)
			try {
				images[index] = Image.createImage("/" + imageNames[index] + ".img");
			}
			catch (IOException e) {
				System.out.println("Load IMGID=" + index);
				e.printStackTrace();
			}
	}

	
	
	public static void unloadImage(int index) {
		images[index] = null;
	}

	
	public static Image getImage(int index) {
		if (images[index] != null)
			return images[index];
		else	return null;
	}
	
	
	
	public static void drawImage(int index, Graphics g, int x, int y, int anchor) {
		if (images[index] != null)
			g.drawImage(images[index], x, y, anchor);
	}

	
}

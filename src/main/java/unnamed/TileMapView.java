/*
 * Keeps a tile map's visible area in one shared off-screen buffer that wraps in both directions.
 * render fills that buffer for a camera position from the layered tileData, the source's tile sets
 * and either its background or an overlay image, and drawWrapped then copies it to a 240x320
 * screen in up to four pieces. setSource must run before render, and the public tileData,
 * layerWidths and layerHeights must be set by then.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMapView{
	/**
	 * Number of layers render walks in tileData and tileObjects; layer 4 is visited but never
	 * drawn.
	 */
	private static int layerCount = 5;
	public int[] layerWidths;
	public int[] layerHeights;
	private static boolean tilingEnabled = true;
	public byte[][] tileData;
	public int[] layerOffsetsX;
	public int[] layerOffsetsY;
	private static int bufferWidth;
	private static int bufferHeight;
	private static Image buffer;
	private static Graphics bufferGraphics;
	private GameWorld source = null;
	private Vector tileObjects = null;
	private Image overlay = null;
	
	
	/**
	 * Every instance shares one static 256x336 buffer, created only if none exists; it is one tile
	 * wider and taller than the screen, so the 16 columns and 21 rows render visits fit without
	 * overlap.
	 */
	public TileMapView(){
		bufferWidth = 256;
		bufferHeight = 336;
		if(buffer == null)
			buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	
	
	public final void setSource(GameWorld src){
		source = src;
		tileObjects = source.getLabels();
	}
	
	
	public final void loadOverlay(String path){
		try {
			overlay = Image.createImage(path);
			overlay.getWidth();
			overlay.getHeight();
		}
		catch(Exception e) {}
	}
	
	public final void release(){
		tileData = null;
		buffer = null;
	}
	
	
	/**
	 * Clips to the destination rectangle and draws the whole buffer offset so buffer point (srcX,
	 * srcY) lands at (destX, destY); 20 is TOP|LEFT.
	 */
	private static void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY){
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - srcX, destY - srcY, 20);
	}
	
	
	
	// 緩衝區為環繞式，最多分四塊畫到螢幕上
	public static void drawWrapped(Graphics g, int x, int y){
		
		
		if (!tilingEnabled) {
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		else{
			// Example: x=300, y=0 gives sx1=44 and sx2=28; since sx2 < sx1 the view wraps
			// horizontally, so buffer columns 44 to 255 go to screen x 0 and columns 0 to 27 to
			// screen x 212.
			int sx1 = x % bufferWidth;
			int sy1 = y % bufferHeight;
			int sx2 = (x + 240) % bufferWidth;
			int sy2 = (y + 320) % bufferHeight;
			if (sx2 > sx1){
				if (sy2 > sy1){
					drawBufferRegion(g, sx1, sy1, 240, 320, 0, 0);	
				}
				else{
					drawBufferRegion(g, sx1, sy1, 240, 320 - sy2, 0, 0);
					drawBufferRegion(g, sx1, 0, 240, sy2, 0, 320 - sy2);
				}	
			}
			else{
				if (sy2 > sy1){
					drawBufferRegion(g, sx1, sy1, 240 - sx2, 320, 0, 0);
					drawBufferRegion(g, 0, sy1, sx2, 320, 240 - sx2, 0);
				}
				else{
					drawBufferRegion(g, sx1, sy1, 240 - sx2, 320 - sy2, 0, 0);
					drawBufferRegion(g, sx1, 0, 240 - sx2, sy2, 0, 320 - sy2);
					drawBufferRegion(g, 0, sy1, sx2, 320 - sy2, 240 - sx2, 0);
					drawBufferRegion(g, 0, 0, sx2, sy2, 240 - sx2, 320 - sy2);
				}
			}
		}
	}
	
	
	
	public final void render(int cameraX, int cameraY) {
		int tileX = cameraX / 16;
		int colStart = tileX;
		int colEnd = tileX + 15;
		int tileY = cameraY / 16;
		int rowStart = tileY;
		int rowEnd = tileY + 20;
		if (colStart < 0)
			colStart = 0;
		if (rowStart < 0)
			rowStart = 0;
		// The visible range is clamped with layer 0's size only, while cell indexes below use each
		// layer's own width.
		if (colEnd >= layerWidths[0])
			colEnd = layerWidths[0] - 1;
		if (rowEnd >= layerHeights[0])
			rowEnd = layerHeights[0] - 1;
		// destY holds the buffer y of the current row and wraps the same way as destX.
		int destY = (rowStart << 4) % bufferHeight;
		bufferGraphics.setColor(16777215);
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		int sx1 = cameraX % bufferWidth;
		int sy1 = cameraY % bufferHeight;
		int sx2 = (cameraX + 240) % bufferWidth;
		int sy2 = (cameraY + 320) % bufferHeight;
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
		// When the source draws no background, the overlay (if it loaded) goes at the wrapped
		// screen origin.
		// Copies shifted back by 240 or 320 cover the pieces that wrap.
		if (!source.renderBackground(bufferGraphics) && overlay != null) {
			// sx2 - 240 equals sx1 - 256 and sy2 - 320 equals sy1 - 336, so each extra copy is the
			// first shifted back one buffer width or height.
			if (sx2 > sx1){
				if (sy2 > sy1)
					bufferGraphics.drawImage(overlay, sx1, sy1, 20);
				else{
					bufferGraphics.drawImage(overlay, sx1, sy1, 20);
					bufferGraphics.drawImage(overlay, sx1, sy2 - 320, 20);
				}
			}	
			else if (sy2 > sy1){
				bufferGraphics.drawImage(overlay, sx1, sy1, 20);
				bufferGraphics.drawImage(overlay, sx2 - 240, sy1, 20);
			}
			else{
				bufferGraphics.drawImage(overlay, sx1, sy1, 20);
				bufferGraphics.drawImage(overlay, sx1, sy2 - 320, 20);
				bufferGraphics.drawImage(overlay, sx2 - 240, sy1, 20);
				bufferGraphics.drawImage(overlay, sx2 - 240, sy2 - 320, 20);
			}
		}
		for(int row = rowStart; row <= rowEnd; row++) {
			int destX = (colStart << 4) % bufferWidth;
			for(int col = colStart; col <= colEnd; col++) {
				bufferGraphics.setClip(destX, destY, 16, 16);
				for(int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
					int cellIndex = row * layerWidths[layerIndex] + col;
					// tileObjects holds one SaveData tile set per layer, in layer order.
					SaveData tileSet = (SaveData)tileObjects.elementAt(layerIndex);
					int cell = tileData[layerIndex][cellIndex] & 255;
					// 最高位元表示翻轉
					int transform = Sprite.TRANS_NONE;
					// Bit 7 mirrors the tile, the low 7 bits give its index, and index 127 marks
					// an empty cell; a cell of 0x85 draws tile 5 mirrored.
					if((cell & 128) != 0) {
						transform = Sprite.TRANS_MIRROR;
					}
					int tileIndex;
					if((tileIndex = cell & 127) != 127 && layerIndex != 4) {
						tileSet.drawPart(bufferGraphics, tileIndex, destX, destY, transform, 20);
					}
				}
				destX += 16;
				// Wrapping after each tile keeps destX inside the buffer, matching the x %
				// bufferWidth used by drawWrapped.
				if(destX >= bufferWidth) {
					destX -= bufferWidth;
				}
			}
			destY += 16;
			if(destY >= bufferHeight) {
				destY -= bufferHeight;
			}
		}
	}
	
	
}

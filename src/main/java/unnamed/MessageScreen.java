/*
 * Paints a fixed message in black at the top left over a white 240 by 320 fill; its key handlers
 * only pass input through to BaseScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends BaseScreen implements KeyHandler{
	
	public MessageScreen(String name,ScreenManager manager){
		super(name,manager);
	}
	
	public void paint(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0,0,240,320);
		g.setColor(0x000000);
		g.drawString("hello,我挂了...",10,10,0);
	}
	
	public void onKeyPress(int action) {
		super.onKeyPress(action);
	}
	
	public void onKeyHeld(int key, int count){
		super.onKeyHeld(key,count);
	}
	
	public void onKeyState(int key,boolean down){
		super.onKeyState(key,down);
	}
	
}

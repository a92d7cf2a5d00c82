package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen known to the ScreenManager by its name. The input handlers are empty; screens override
 * the ones they use and may call them through super.
 */
public abstract class BaseScreen {
	private ScreenManager manager = null;

	public BaseScreen(String name, ScreenManager manager) {
		this.manager = manager;
		manager.registerScreen(name, this);
	}

	public void show() {
		manager.setScreen(this);
	}

	public abstract void paint(Graphics g);

	public void onKeyState(int key, boolean down) {
	}

	public void onKeyPress(int key) {
	}

	public void onKeyHeld(int key, int count) {
	}

	public void onKeyRelease(int keys) {
	}
}
